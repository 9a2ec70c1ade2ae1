/*
 * Carries one message posted in a class, decoded by Gson from the key named on each field, with a
 * getter and a setter for every field. The fields are independent: nothing here requires content
 * or voice to be set, so either can be null. Only the JSON keys tie a message to its class and
 * sender.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ClassMessage implements Serializable {

    @SerializedName("id")
    private int mId;
    @SerializedName("userid")
    private String mUserId;
    @SerializedName("nickname")
    private String mNickname;
    @SerializedName("avatar")
    private String mAvatar;
    @SerializedName("class_id")
    private int mClassId;
    @SerializedName("content")
    private String mContent;
    @SerializedName("voice")
    private String mVoice;
    /**
     * Stays 0 when the JSON has no duration key.
     */
    @SerializedName("duration")
    private int mDuration;
    /**
     * Held as a long, so the time value is not cut off at the int range.
     */
    @SerializedName("add_time")
    private long mAddTime;

    public int getId() {
        return mId;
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

    public int getClassId() {
        return mClassId;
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

    public long getAddTime() {
        return mAddTime;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public void setNickname(String nickname) {
        this.mNickname = nickname;
    }

    public void setAvatar(String avatar) {
        this.mAvatar = avatar;
    }

    public void setClassId(int classId) {
        this.mClassId = classId;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public void setVoice(String voice) {
        this.mVoice = voice;
    }

    public void setAddTime(long addTime) {
        this.mAddTime = addTime;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

}
