/*
 * Maps the reply to sending a class message. Its "info" object becomes SendClassMessageInfo, which
 * holds the message id, the sender's avatar, nickname and user id, the text content, a voice value
 * with its duration, and the "add_time" value. Every field is read-only through getters.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SendClassMessageResult extends BaseData {

    @SerializedName("info")
    private SendClassMessageInfo mSendClassMessageInfo;

    public SendClassMessageInfo getSendClassMessageInfo() {
        return mSendClassMessageInfo;
    }

    public static class SendClassMessageInfo implements Serializable {
        /**
         * The message id is an int, while the sender id in mUserId is kept as a string.
         */
        @SerializedName(value = "id")
        private int mId;
        @SerializedName("avatar")
        private String mAvatar;
        @SerializedName("nickname")
        private String mNickname;
        @SerializedName("content")
        private String mContent;
        @SerializedName("voice")
        private String mVoice;
        @SerializedName("userid")
        private String mUserId;
        @SerializedName("duration")
        private int mDuration;
        /**
         * Filled from "add_time" and returned by getTime as a long.
         */
        @SerializedName("add_time")
        private long mTime;

        public int getId() {
            return mId;
        }

        public long getTime() {
            return mTime;
        }

        public String getContent() {
            return mContent;
        }

        public String getVoice() {
            return mVoice;
        }

        public int getDuration() {
            return mDuration;
        }

        public String getUserId() {
            return mUserId;
        }

        public String getNickname() {
            return mNickname;
        }

        public String getAvatar() {
            return mAvatar;
        }
    }
}
