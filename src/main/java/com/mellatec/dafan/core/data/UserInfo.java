/*
 * Holds a user profile as Gson maps it from JSON, plus constants for follow state, gender, user
 * type, VIP level and SNS type values. Many numeric fields are stored as strings and converted
 * through ConvertUtils in their getters and setters. update merges a fresh copy into this object
 * only when both share a user id. Some fields are always overwritten, others only when the
 * incoming value is non-empty. Identity is tested by user id through equalId and hashCodeId, while
 * equals and hashCode keep Object's behaviour.
 */
package com.mellatec.dafan.core.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.ConvertUtils;

import java.io.Serializable;

public class UserInfo implements Serializable {

    /**
     * One shared instance whose fields keep their initial values; its setters mutate it, so any
     * change is seen everywhere the constant is used.
     */
    public static final UserInfo NULL_USER_INFO = new UserInfo();

    public static final int UNFOLLOWED = 0;
    public static final int FOLLOWED = 1;
    public static final int XFOLLOWED = 2;

    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;

    public static final int USER_TYPE_NONE = -1;
    public static final int USER_TYPE_NORMAL = 0;
    public static final int USER_TYPE_TEACHER = 1;
    public static final int USER_TYPE_STUDENT = 2;
    public static final int USER_TYPE_ADMINISTRATOR = 3;

    public static final int VIP_LEVEL_0 = 0;
    public static final int VIP_LEVEL_1 = 1;

    public static final int SNS_TYPE_SINA = 1;
    public static final int SNS_TYPE_QQ = 6;
    public static final int SNS_TYPE_RENREN = 7;

    /**
     * The fields given an initializer start non-null. Token, city, province, age, VIP level, free
     * lesson count, cost, user type and invite code have none and start null.
     */
    @SerializedName("userid")
    private String mUserId = "";

    @SerializedName("mobileno")
    private String mMobileNumb = "";

    @SerializedName("gender")
    private String mGender = "";

    @SerializedName("avatar")
    private String mAvatar = "";

    @SerializedName("nickname")
    private String mNickName = "";

    @SerializedName("birthday")
    private String mBirthday = "";

    @SerializedName("token")
    private String mSNSToken;

    @SerializedName("coach")
    private int mCoach;

    @SerializedName("apnstoken")
    private String mApnstoken = "";

    @SerializedName("add_time")
    private String mAddTime = "";

    @SerializedName("ip")
    private String mIP = "";

    @SerializedName("last_login")
    private String mLastLogin = "";

    @SerializedName("city_id")
    private String mCityId;

    @SerializedName("city_name")
    private String mCityName;

    @SerializedName("prov_id")
    private String mProvId;

    @SerializedName("prov_name")
    private String mProvName;

    @SerializedName("age")
    private String mAge;

    /**
     * vip_type arrives as a string; getVIPLevel converts it to an int for comparison with
     * VIP_LEVEL_0 and VIP_LEVEL_1.
     */
    @SerializedName("vip_type")
    private String mVIPLevel;

    /**
     * A long stored and returned as is, with no conversion.
     */
    @SerializedName("vip_remain_time")
    private long mVIPRemainTime;

    /**
     * SY_token is held in mToken; update replaces it only with a non-empty value, so a response
     * without it keeps the stored token.
     */
    @SerializedName("SY_token")
    private String mToken = "";

    @SerializedName("snstype")
    private String mSNSType = "";

    @SerializedName("lasttrycount")
    private String mFreeLessonCount;

    @SerializedName("cost")
    private String mCost;

    @SerializedName("user_type")
    private String mUserType;

    @SerializedName("invitecode")
    private String mInviteCode;

    /**
     * Returns with no change unless userInfo is a UserInfo with the same non-null user id. A null
     * argument also returns early, because equalId rejects anything that is not a UserInfo.
     */
    public void update(UserInfo userInfo) {

        if (!equalId(userInfo)) return;

        // These thirteen fields are copied even when empty or null, so an incoming null avatar or
        // city name clears the stored one. mUserId, mCoach, mAge, mSNSType and mSNSToken are never
        // touched by update.
        mGender = userInfo.mGender;
        mAvatar = userInfo.mAvatar;
        mBirthday = userInfo.mBirthday;
        mProvId = userInfo.mProvId;
        mCityId = userInfo.mCityId;
        mProvName = userInfo.mProvName;
        mCityName = userInfo.mCityName;
        mInviteCode = userInfo.mInviteCode;
        mFreeLessonCount = userInfo.mFreeLessonCount;
        mUserType = userInfo.mUserType;
        mVIPLevel = userInfo.mVIPLevel;
        mCost = userInfo.mCost;
        mVIPRemainTime = userInfo.mVIPRemainTime;

        // Only take over values that the incoming info actually carries
        if (!TextUtils.isEmpty(userInfo.mToken)) {
            mToken = userInfo.mToken;
        }
        if (!TextUtils.isEmpty(userInfo.mMobileNumb)) {
            mMobileNumb = userInfo.mMobileNumb;
        }
        if (!TextUtils.isEmpty(userInfo.mNickName)) {
            mNickName = userInfo.mNickName;
        }
        if (!TextUtils.isEmpty(userInfo.mApnstoken)) {
            mApnstoken = userInfo.mApnstoken;
        }
        if (!TextUtils.isEmpty(userInfo.mAddTime)) {
            mAddTime = userInfo.mAddTime;
        }
        if (!TextUtils.isEmpty(userInfo.mIP)) {
            mIP = userInfo.mIP;
        }
        if (!TextUtils.isEmpty(userInfo.mLastLogin)) {
            mLastLogin = userInfo.mLastLogin;
        }
    }

    public String getUserId() {
        return mUserId;
    }

    public String getMobileNumb() {
        return mMobileNumb;
    }

    public int getGender() {
        return ConvertUtils.toInt(mGender);
    }

    public String getAvatar() {
        return mAvatar;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public String getApnstoken() {
        return mApnstoken;
    }

    public long getAddTime() {
        return ConvertUtils.toLong(mAddTime);
    }

    /**
     * The ip string is read as a number through ConvertUtils.toLong; setIP stores the long's
     * string form.
     */
    public long getIP() {
        return ConvertUtils.toLong(mIP);
    }

    /**
     * last_login is read as an int here, while add_time is read as a long.
     */
    public int getLastLogin() {
        return ConvertUtils.toInt(mLastLogin);
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setMobileNumb(String mobileNumb) {
        mMobileNumb = mobileNumb;
    }

    public void setGender(int gender) {
        mGender = ConvertUtils.toStr(gender);
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public void setBirthday(String birthday) {
        mBirthday = birthday;
    }

    public void setApnstoken(String apnstoken) {
        mApnstoken = apnstoken;
    }

    public void setAddTime(long addTime) {
        mAddTime = ConvertUtils.toStr(addTime);
    }

    public void setIP(long IP) {
        this.mIP = ConvertUtils.toStr(IP);
    }

    public void setLastLogin(int lastLogin) {
        mLastLogin = ConvertUtils.toStr(lastLogin);
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public int getCityId() {
        return ConvertUtils.toInt(mCityId);
    }

    public String getCityName() {
        return mCityName;
    }

    public int getProvId() {
        return ConvertUtils.toInt(mProvId);
    }

    public String getProvName() {
        return mProvName;
    }

    public int getAge() {
        return ConvertUtils.toInt(mAge);
    }

    public long getVIPRemainTime() {
        return mVIPRemainTime;
    }

    public int getVIPLevel() {
        return ConvertUtils.toInt(mVIPLevel);
    }

    public int getSNSType() {
        return ConvertUtils.toInt(mSNSType);
    }

    /**
     * coach is an int flag: only 1 counts, and setIsCoach writes 1 or 0.
     */
    public boolean isCoach() {
        return mCoach == 1;
    }

    public void setIsCoach(boolean isCoach) {
        mCoach = isCoach ? 1 : 0;
    }

    public void setCityId(int cityId) {
        mCityId = ConvertUtils.toStr(cityId);
    }

    public void setCityName(String cityName) {
        mCityName = cityName;
    }

    public void setProvId(int provId) {
        mProvId = ConvertUtils.toStr(provId);
    }

    public void setProvName(String provName) {
        mProvName = provName;
    }

    public void setAge(int age) {
        mAge = ConvertUtils.toStr(age);
    }

    public void setVIPLevel(int VIPLevel) {
        mVIPLevel = ConvertUtils.toStr(VIPLevel);
    }

    public void setSNSType(int SNSType) {
        mSNSType = ConvertUtils.toStr(SNSType);
    }

    public int getFreeLessonCount() {
        return ConvertUtils.toInt(mFreeLessonCount);
    }

    public int getCost() {
        return ConvertUtils.toInt(mCost);
    }

    public void setFreeLessonCount(int freeLessonCount) {
        mFreeLessonCount = ConvertUtils.toStr(freeLessonCount);
    }

    public void setCost(int cost) {
        mCost = ConvertUtils.toStr(cost);
    }

    public void setVIPRemainTime(long VIPRemainTime) {
        mVIPRemainTime = VIPRemainTime;
    }

    public int getUserType() {
        return ConvertUtils.toInt(mUserType);
    }

    public void setUserType(int userType) {
        mUserType = ConvertUtils.toStr(userType);
    }

    public String getInviteCode() {
        return mInviteCode;
    }

    public void setInviteCode(String inviteCode) {
        mInviteCode = inviteCode;
    }

    /**
     * The same reference is always equal. Otherwise other must be a UserInfo and this object's id
     * must be non-null and equal to the other's. Two instances whose ids were both set to null
     * compare unequal.
     */
    public boolean equalId(Object other) {
        if (this == other) return true;
        if (!(other instanceof UserInfo)) return false;
        boolean equal = mUserId != null && mUserId.equals(((UserInfo) other).mUserId);
        return equal;
    }

    /**
     * Consistent with equalId: equal ids give equal hashes, and a null id hashes to 0.
     */
    public int hashCodeId() {
        int result = mUserId != null ? mUserId.hashCode() : 0;
        return result;
    }
}
