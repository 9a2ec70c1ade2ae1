/*
 * Maps a response whose "info" object holds a relation list under "focuslist" and a "time" value;
 * RelationInfoWrap carries both, and the outer class adds it to the BaseData fields.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.ConvertUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class RelationInfoResult extends BaseData{

    @SerializedName("info")
    private RelationInfoWrap mRelationInfoWrap;

    public RelationInfoWrap getRelationInfoWrap() {
        return mRelationInfoWrap;
    }

    public void setRelationInfoWrap(RelationInfoWrap mRelationInfoWrap) {
        this.mRelationInfoWrap = mRelationInfoWrap;
    }

    public static class RelationInfoWrap implements Serializable{
        @SerializedName("focuslist")
        private ArrayList<RelationInfo> mRelationInfos = new ArrayList<RelationInfo>();
        @SerializedName("time")
        private String mTime;

        public long getTime() {
            return ConvertUtils.toLong(mTime);
        }

        public void setTime(long time) {
            this.mTime = ConvertUtils.toStr(time);
        }



        public ArrayList<RelationInfo> getRelationInfos() {
            return mRelationInfos;
        }

        public void setRelationInfos(ArrayList<RelationInfo> mRelationInfos) {
            this.mRelationInfos = mRelationInfos;
        }
    }
}
