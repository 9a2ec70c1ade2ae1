/*
 * Holds one entry of a relation list, filled by Gson from the JSON keys named in @SerializedName,
 * and is Serializable. Most fields come back unchanged through plain getters and setters. mUnRed,
 * mGender and mFavStatus keep the raw JSON string and become an int only when read, through
 * ConvertUtils.toInt. Their int setters convert back through ConvertUtils.toStr, so each of these
 * fields holds a string whichever setter ran last.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.ConvertUtils;

import java.io.Serializable;

public class RelationInfo implements Serializable {




    @SerializedName("userid")
    private String mUserId;
    @SerializedName("nickname")
    private String mNickName;
    @SerializedName("avatar")
    private String mAvatar;
    /**
     * Stored as the JSON string; getUnRed parses it on each call, and setUnReaded(int) and
     * setUnRed(String) both overwrite this one field.
     */
    @SerializedName(value = "unreaded")
    private String mUnRed;
    @SerializedName("id")
    private String mId;
    @SerializedName("gender")
    private String mGender;
    /**
     * Kept as a string like mUnRed: getFavStatus parses it and setFavStatus(int) converts back, so
     * callers only deal in ints.
     */
    @SerializedName(value = "fav_type")
    private String mFavStatus;
    @SerializedName(value = "msg")
    private String mLatestMessage;
    @SerializedName(value = "vip_type")
    private int mVIPLevel;
    @SerializedName(value = "city")
    private String mCity;
    /**
     * Unlike mUnRed, "isreaded" is taken as an int straight from JSON, with no conversion in
     * getIsRed or setIsRed.
     */
    @SerializedName(value = "isreaded")
    private int mIsRed;
    @SerializedName(value = "ts")
    private long mTime;
    @SerializedName(value = "voice")
    private String mVoice;
    @SerializedName(value = "user_type")
    private int mUserType;


    public static final int STATE_ONLINE = 1;
    public static final int STATE_OFFLINE = 0;

    public String getUserId() {
        return mUserId;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public int getUnRed() {
        return ConvertUtils.toInt(mUnRed);
    }


    public int getFavStatus() {
        return ConvertUtils.toInt(mFavStatus);
    }

    public String getLatestMessage() {
        return mLatestMessage;
    }

    public int getVIPLevel() {
        return mVIPLevel;
    }

    public String getCity() {
        return mCity;
    }

    public int getIsRed() {
        return mIsRed;
    }

    public long getTime() {
        return mTime;
    }

    public String getVoice() {
        return mVoice;
    }

    public int getUserType() {
        return mUserType;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public void setNickName(String mNickName) {
        this.mNickName = mNickName;
    }

    public void setAvatar(String mAvatar) {
        this.mAvatar = mAvatar;
    }

    public void setUnReaded(int unRead) {
        mUnRed = ConvertUtils.toStr(unRead);
    }

    public String getId() {
        return mId;
    }

    /**
     * Parses mGender on each call; the stored value may have come from either setGender overload.
     */
    public int getGender() {
        return ConvertUtils.toInt(mGender);
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public void setGender(int gender) {
        mGender = ConvertUtils.toStr(gender);
    }

    public void setUnRed(String mUnRed) {
        this.mUnRed = mUnRed;
    }

    /**
     * This overload stores the string as given, without the ConvertUtils.toStr step that
     * setGender(int) performs.
     */
    public void setGender(String mGender) {
        this.mGender = mGender;
    }

    public void setFavStatus(int favStatus) {
        mFavStatus = ConvertUtils.toStr(favStatus);
    }

    public void setLatestMessage(String mLatestMessage) {
        this.mLatestMessage = mLatestMessage;
    }

    public void setVIPLevel(int mVIPLevel) {
        this.mVIPLevel = mVIPLevel;
    }

    public void setCity(String mCity) {
        this.mCity = mCity;
    }

    public void setIsRed(int mIsRed) {
        this.mIsRed = mIsRed;
    }

    public void setTime(long mTime) {
        this.mTime = mTime;
    }

    public void setUSerType(int mUserType) {
        this.mUserType = mUserType;
    }
}
