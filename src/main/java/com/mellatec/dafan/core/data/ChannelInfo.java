/*
 * Gson-mapped record of one channel. It is filled from the "info" object of ChannelDetailResult or
 * from the elements of the list in ChannelListResult. Many Java field names differ from their JSON
 * keys, so a field can be renamed freely, but each SerializedName value must match the server key.
 * The two ban flags keep the raw ints from JSON and are exposed as booleans, while every other
 * field passes through its getter and setter unchanged.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChannelInfo implements Serializable {
    /**
     * Numeric channel id, separate from the string room id and from the owner's string user id.
     */
    @SerializedName("id")
    private int mId;

    @SerializedName("tag_id")
    private int mTagId;

    @SerializedName("tag_name")
    private String mTagName;

    @SerializedName("userid")
    private String mUserId;

    /**
     * The JSON "name" key lands here and is exposed as the title.
     */
    @SerializedName("name")
    private String mTitle;

    /**
     * The "notice" text, exposed as issue content.
     */
    @SerializedName("notice")
    private String mIssueContent;

    @SerializedName("img")
    private String mIcon;

    @SerializedName("bg_img")
    private String mBackground;

    /**
     * The member count and the maximum arrive as separate ints. Nothing here keeps the count at or
     * below the maximum.
     */
    @SerializedName("user_count")
    private int mUserCount;

    @SerializedName("max_count")
    private int mMaxCount;

    /**
     * Held as a long, unlike the other numeric fields in this class.
     */
    @SerializedName("add_time")
    private long mAddTime;

    @SerializedName("room_id")
    private String mRoomId;

    @SerializedName("status")
    private int mStatus;

    /**
     * Filled from "mai_time". Like "mai_expire_time" below, it is a plain int passed through
     * unchanged.
     */
    @SerializedName("mai_time")
    private int mMicTime;

    @SerializedName("mai_expire_time")
    private int mMicExpireTime;

    /**
     * Raw JSON int. getIsBanChat treats only 1 as banned.
     */
    @SerializedName("ban_chat")
    private int mIsBanChat;

    @SerializedName("ban_voice")
    private int mIsBanVoice;

    @SerializedName("password")
    private String mPassword;

    @SerializedName("mobileno")
    private String mMobile;

    @SerializedName("qq")
    private String mQQ;

    @SerializedName("chat_url")
    private String mChatUrl;

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getIcon() {
        return mIcon;
    }

    public int getUserCount() {
        return mUserCount;
    }

    public int getMaxCount() {
        return mMaxCount;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getBackground() {
        return mBackground;
    }

    public String getIssueContent() {
        return mIssueContent;
    }

    public String getTagName() {
        return mTagName;
    }

    public int getTagId() {
        return mTagId;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getMicTime() {
        return mMicTime;
    }

    public int getMicExpireTime() {
        return mMicExpireTime;
    }

    /**
     * Only exactly 1 means banned. Any other number, including the default 0 when the key is
     * missing, gives false.
     */
    public boolean getIsBanChat() {
        return mIsBanChat == 1;
    }

    public boolean getIsBanVoice() {
        return mIsBanVoice == 1;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getQQ() {
        return mQQ;
    }

    public String getChatUrl() {
        return mChatUrl;
    }

    /**
     * Setters change only this local object. Nothing in this class sends the values back to the
     * server.
     */
    public void setId(int mId) {
        this.mId = mId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setIcon(String mIcon) {
        this.mIcon = mIcon;
    }

    public void setUserCount(int mUserCount) {
        this.mUserCount = mUserCount;
    }

    public void setMaxCount(int mMaxCount) {
        this.mMaxCount = mMaxCount;
    }

    public void setAddTime(long mAddTime) {
        this.mAddTime = mAddTime;
    }

    public void setRoomId(String mRoomId) {
        this.mRoomId = mRoomId;
    }

    public void setBackground(String mBackground) {
        this.mBackground = mBackground;
    }

    public void setIssueContent(String mIssueContent) {
        this.mIssueContent = mIssueContent;
    }

    public void setTagId(int mTagId) {
        this.mTagId = mTagId;
    }

    public void setTagName(String mTagName) {
        this.mTagName = mTagName;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public void setMicTime(int mMicTime) {
        this.mMicTime = mMicTime;
    }

    public void setMicExpireTime(int mMicExpireTime) {
        this.mMicExpireTime = mMicExpireTime;
    }

    /**
     * Stores 1 or 0, so the value round-trips through getIsBanChat. The same holds for
     * setIsBanVoice.
     */
    public void setIsBanChat(boolean isBan) {
        mIsBanChat = isBan ? 1 : 0;
    }

    public void setIsBanVoice(boolean isBan) {
        mIsBanVoice = isBan ? 1 : 0;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public void setMobile(String mMobile) {
        this.mMobile = mMobile;
    }

    public void setQQ(String mQQ) {
        this.mQQ = mQQ;
    }

    public void setChatUrl(String mChatUrl) {
        this.mChatUrl = mChatUrl;
    }
}
