/*
 * Response whose "info" object is read as one ChatInfo, or left null when that key is missing.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

public class ChatInfoResult extends BaseData {
    @SerializedName("info")
    private ChatInfo mChatInfo;

    public ChatInfo getChatInfo() {
        return mChatInfo;
    }
}
