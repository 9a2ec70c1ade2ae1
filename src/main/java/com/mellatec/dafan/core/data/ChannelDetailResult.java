/*
 * Response whose "info" object is read as one ChannelInfo, or left null when that key is missing.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

public class ChannelDetailResult extends BaseData {
    @SerializedName("info")
    private ChannelInfo mChannelInfo;

    public ChannelInfo getChannelInfo() {
        return mChannelInfo;
    }
}
