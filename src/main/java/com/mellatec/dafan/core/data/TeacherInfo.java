/*
 * Holds one teacher's profile as Gson maps it from JSON through the @SerializedName keys, and
 * turns several string-typed fields into numbers or booleans when they are read. Rate, student
 * count, rating count, add time, cert type and gender are stored as strings. Their getters pass
 * the string through ConvertUtils, and their setters turn the number back into a string, so the
 * stored form stays the one the JSON carries. The static from method builds a partial profile out
 * of a MainCourseInfo.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.ConvertUtils;

import java.io.Serializable;

public class TeacherInfo implements Serializable {

    /**
     * Numeric id, kept apart from the string user id; from fills it with the course's teacher id
     * and fills mUserId with the teacher's user id.
     */
    @SerializedName("id")
    private int mId;

    @SerializedName("userid")
    private String mUserId;

    @SerializedName("rate")
    private String mRate;       //综合得分

    @SerializedName("max_sign_count")
    private int mMaxSignCount;   //最大学生数

    @SerializedName("student_count")
    private String mStudentCount;    //在学学员

    @SerializedName("rate_count")
    private String mRatePeopleCount; //评分人数

    @SerializedName("desc")
    private String mDescription;    //简介

    @SerializedName("add_time")
    private String mAddTime;

    @SerializedName("avatar")
    private String mAvatar;

    /**
     * Kept as the raw cert_type string; see getIsCert and setIsCert for how it maps to a boolean.
     */
    @SerializedName("cert_type")
    private String mIsCert;

    @SerializedName("nickname")
    private String mNickName;

    @SerializedName("city_name")
    private String mCityName;

    @SerializedName("gender")
    private String mGender;

    @SerializedName("sign_id")
    private int mSignId;

    /**
     * Stored and returned as a plain int, unlike the string-backed counts, so no conversion
     * happens in getFocusStatus or setFocusStatus.
     */
    @SerializedName("fav_type")
    private int mFocusStatus;

    @SerializedName("vip_type")
    private int mVIPLevel;

    @SerializedName("city")
    private String mCity;

    @SerializedName("room_id")
    private String mRoomId;

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Converts mRate on every call; a value set with setRate is written through ConvertUtils.toStr
     * and read back through ConvertUtils.toInt.
     */
    public int getRate() {
        return ConvertUtils.toInt(mRate);
    }

    public int getMaxSignCount() {
        return mMaxSignCount;
    }

    public int getStudentCount() {
        return ConvertUtils.toInt(mStudentCount);
    }

    public int getRatePeopleCount() {
        return ConvertUtils.toInt(mRatePeopleCount);
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * add_time arrives as a string and is converted to a long here; setAddTime stores the long's
     * string form.
     */
    public long getAddTime() {
        return ConvertUtils.toLong(mAddTime);
    }

    public String getAvatar() {
        return mAvatar;
    }

    /**
     * True only when cert_type converts to 1; any other value reads as false, and setIsCert writes
     * back only "1" or "0".
     */
    public boolean getIsCert() {
        return ConvertUtils.toInt(mIsCert) == 1;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getCityName() {
        return mCityName;
    }

    public int getGender() {
        return ConvertUtils.toInt(mGender);
    }

    public int getSignId() {
        return mSignId;
    }

    public int getVIPLevel() {
        return mVIPLevel;
    }

    public String getCity() {
        return mCity;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setRate(int rate) {
        mRate = ConvertUtils.toStr(rate);
    }

    public void setSignId(int signId) {
        mSignId = signId;
    }

    public void setMaxSignCount(int maxSignCount) {
        mMaxSignCount = maxSignCount;
    }

    public void setStudentCount(int studentCount) {
        mStudentCount = ConvertUtils.toStr(studentCount);
    }

    public void setRatePeopleCount(int ratePeopleCount) {
        mRatePeopleCount = ConvertUtils.toStr(ratePeopleCount);
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setAddTime(long addTime) {
        mAddTime = ConvertUtils.toStr(addTime);
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public void setIsCert(boolean isCert) {
        mIsCert = isCert ? "1" : "0";
    }

    public void setVIPLevel(int VIPLevel) {
        mVIPLevel = VIPLevel;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public void setCityName(String cityName) {
        mCityName = cityName;
    }

    public void setGender(int gender) {
        mGender = ConvertUtils.toStr(gender);
    }

    public void setCity(String city) {
        mCity = city;
    }

    public void setRoomId(String roomId) {
        mRoomId = roomId;
    }

    public int getFocusStatus() {
        return mFocusStatus;
    }

    public void setFocusStatus(int focusStatus) {
        mFocusStatus = focusStatus;
    }

    /**
     * Sets only id, nickname, avatar, gender and user id; every other field keeps its default of 0
     * or null, so getDescription or getRoomId return null on the result. A null mainCourseInfo
     * throws NullPointerException on the first getter call.
     */
    public static TeacherInfo from(MainCourseInfo mainCourseInfo) {
        TeacherInfo teacherInfo = new TeacherInfo();
        teacherInfo.setId(mainCourseInfo.getTeacherId());
        teacherInfo.setNickName(mainCourseInfo.getNickname());
        teacherInfo.setAvatar(mainCourseInfo.getAvatar());
        teacherInfo.setGender(mainCourseInfo.getGender());
        teacherInfo.setUserId(mainCourseInfo.getTeacherUserId());
        return teacherInfo;
    }
}
