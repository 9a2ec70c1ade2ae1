/*
 * Response whose "info" object holds a chat time and a "coachprice" array of CoachPriceInfo
 * entries. The outer getters forward to the nested ChatPriceList, so callers never handle that
 * object directly.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatPriceListResult extends BaseData {
    /**
     * Initialized so the forwarding getters work when "info" is absent. An explicit JSON null
     * would still replace it and make those getters throw.
     */
    @SerializedName("info")
    private ChatPriceList mChatPriceList = new ChatPriceList();

    public List<CoachPriceInfo> getCoachPriceInfoList() {
        return mChatPriceList.getCoachPriceInfoList();
    }

    public int getChatTime(){
        return mChatPriceList.getChatTime() ;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing ChatPriceListResult.
     */
    public class ChatPriceList implements Serializable {
        @SerializedName("chat_time")
        private int mChatTime ;
        @SerializedName("coachprice")
        private List<CoachPriceInfo> mCoachPriceInfoList = new ArrayList<CoachPriceInfo>();

        public int getChatTime(){
            return mChatTime ;
        }

        public List<CoachPriceInfo> getCoachPriceInfoList() {
            return mCoachPriceInfoList;
        }
    }
}
