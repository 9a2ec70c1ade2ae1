/*
 * Maps the reply to sending a message: its "info" object becomes a PrivateMessageInfo, which
 * getPrivateMessageInfo returns and setPrivateMessageInfo can replace.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

public class SendMessageResult extends BaseData {

    @SerializedName("info")
    private PrivateMessageInfo mPrivateMessageInfo;


    public PrivateMessageInfo getPrivateMessageInfo() {
        return mPrivateMessageInfo;
    }

    public void setPrivateMessageInfo(PrivateMessageInfo mPrivateMessageInfo) {
        this.mPrivateMessageInfo = mPrivateMessageInfo;
    }
}
