/*
 * Response whose "info" object wraps a "list" array of ChannelInfo entries. Callers reach the
 * channels through getChannelListInfo and then getChannelInfos.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChannelListResult extends BaseData {
    @SerializedName("info")
    private ChannelListInfo mChannelListInfo;

    /**
     * Null when "info" is missing. Only the inner list has an empty default.
     */
    public ChannelListInfo getChannelListInfo() {
        return mChannelListInfo;
    }

    public static class ChannelListInfo implements Serializable {
        @SerializedName("list")
        private List<ChannelInfo> mChannelInfos = new ArrayList<ChannelInfo>();

        public List<ChannelInfo> getChannelInfos() {
            return mChannelInfos;
        }
    }
}
