/*
 * Gson-mapped entry for one member of a channel, as delivered in the "info" array of
 * ChannelMemberResult. It combines membership data (channel id, user type, add time) with profile
 * data (gender, city, VIP type, avatar, nickname), per-member ban flags and a cost value. The ban
 * flags keep the 0/1 ints from JSON and are converted to and from booleans in their getters and
 * setters. All other fields are passed through unchanged.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChannelMemberInfo implements Serializable {
    /**
     * Row id of this membership, separate from the channel id and from the string user id.
     */
    @SerializedName("id")
    private int mId;

    @SerializedName("channel_id")
    private int mChannelId;

    @SerializedName("userid")
    private String mUserId;

    /**
     * Raw int from "user_type". This class defines no constants for its values.
     */
    @SerializedName("user_type")
    private int mUserType;

    @SerializedName("gender")
    private int mGender;

    @SerializedName("add_time")
    private long mAddTime;

    /**
     * The "fav_type" key is stored under the name focus status. Its codes are passed through as
     * plain ints.
     */
    @SerializedName("fav_type")
    private int mFocusStatus;

    @SerializedName("city")
    private String mCityName;

    @SerializedName("vip_type")
    private int mVIPType;

    @SerializedName("avatar")
    private String mAvatar;

    @SerializedName("nickname")
    private String mNickname;

    /**
     * 0/1 from JSON. getIsBanChat reports true only for exactly 1, and a missing key gives false.
     */
    @SerializedName("ban_chat")
    private int mIsBanChat;

    @SerializedName("ban_voice")
    private int mIsBanVoice;

    /**
     * Plain int from "cost". It has a setter, so it can be updated locally after parsing.
     */
    @SerializedName("cost")
    private int mCost;

    public int getId() {
        return mId;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getUserType() {
        return mUserType;
    }

    public int getGender() {
        return mGender;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public int getFocusStatus() {
        return mFocusStatus;
    }

    public String getCityName() {
        return mCityName;
    }

    public int getVIPType() {
        return mVIPType;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public String getNickname() {
        return mNickname;
    }

    /**
     * Lets the displayed nickname be replaced locally without a new response.
     */
    public void setNickname(String mNickname) {
        this.mNickname = mNickname;
    }

    public boolean getIsBanChat() {
        return mIsBanChat == 1;
    }

    public boolean getIsBanVoice() {
        return mIsBanVoice == 1;
    }

    public int getCost() {
        return mCost;
    }

    public void setCost(int mCost) {
        this.mCost = mCost;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public void setChannelId(int mChannelId) {
        this.mChannelId = mChannelId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public void setUserType(int mUserType) {
        this.mUserType = mUserType;
    }

    public void setGender(int mGender) {
        this.mGender = mGender;
    }

    public void setAddTime(long mAddTime) {
        this.mAddTime = mAddTime;
    }

    public void setFocusStatus(int mFocusStatus) {
        this.mFocusStatus = mFocusStatus;
    }

    public void setCityName(String mCityName) {
        this.mCityName = mCityName;
    }

    public void setVIPType(int mVIPType) {
        this.mVIPType = mVIPType;
    }

    public void setAvatar(String mAvatar) {
        this.mAvatar = mAvatar;
    }

    /**
     * Maps true to 1 and false to 0, the encoding that getIsBanChat reads back. setIsBanVoice
     * works the same way.
     */
    public void setIsBanChat(boolean isBan) {
        mIsBanChat = isBan ? 1 : 0;
    }

    public void setIsBanVoice(boolean isBan) {
        mIsBanVoice = isBan ? 1 : 0;
    }
}
