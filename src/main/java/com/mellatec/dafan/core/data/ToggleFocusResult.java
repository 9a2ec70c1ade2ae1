/*
 * Carries a follow status read from the info.fav_type key of a response. The value arrives as a
 * string. getFollowStatus converts it with ConvertUtils.toInt, and setFollowStatus stores the
 * number's string form back.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.ConvertUtils;

import java.io.Serializable;

public class ToggleFocusResult extends BaseData {

    @SerializedName("info")
    private ToggleFollowInfo mToggleFollowInfo;

    public ToggleFollowInfo getToggleFollowInfo() {
        return mToggleFollowInfo;
    }

    public void setToggleFollowInfo(ToggleFollowInfo toggleFollowInfo) {
        mToggleFollowInfo = toggleFollowInfo;
    }

    public static class ToggleFollowInfo implements Serializable {

        @SerializedName("fav_type")
        private String mFollowStatus;

        public int getFollowStatus() {
            return ConvertUtils.toInt(mFollowStatus);
        }

        public void setFollowStatus(int followStatus) {
            mFollowStatus = ConvertUtils.toStr(followStatus);
        }
    }
}
