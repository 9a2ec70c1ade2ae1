/*
 * Holds one class member as Gson decodes it from JSON, each field bound to the key named in its
 * annotation, with plain getters and setters. The static from method builds a member from a
 * TeacherInfo instead of from JSON, so a teacher can appear in the same member list as students.
 * The flag fields stay raw ints here, so callers do the comparisons themselves. The type is
 * Serializable, so instances can go through Java serialization as a whole.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ClassMemberInfo implements Serializable {

    @SerializedName("id")
    private int mId;
    @SerializedName("userid")
    private String mUserId;
    @SerializedName("teacher_id")
    private int mTeacherId;
    @SerializedName("course_id")
    private int mCourseId;
    @SerializedName("nickname")
    private String mNickname;
    @SerializedName("gender")
    private int mGender;
    @SerializedName("avatar")
    private String mAvatar;
    /**
     * Both ban flags keep the server's int, and a key absent from the JSON leaves 0.
     */
    @SerializedName("ban_voice")
    private int mIsBanVoice; //是否被禁言
    @SerializedName("ban_chat")
    private int mIsBanChat; //是否被禁言
    @SerializedName("vip_type")
    private int mVIPLevel;
    /**
     * A missing online key reads as 0, the same as the leaving state.
     */
    @SerializedName("online")
    private int mIsOnline; //1在线，0离开
    @SerializedName("city")
    private String mCity;

    //用来显示关注状态
    @SerializedName("fav_type")
    private int mFocusType;

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getTeacherId() {
        return mTeacherId;
    }

    public int getCourseId() {
        return mCourseId;
    }

    public String getNickname() {
        return mNickname;
    }

    public int getGender() {
        return mGender;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public int getVIPLevel() {
        return mVIPLevel;
    }

    public int getIsOnline() {
        return mIsOnline;
    }

    public String getCity() {
        return mCity;
    }

    public int getIsBanChat() {
        return mIsBanChat;
    }

    public int getIsBanVoice() {
        return mIsBanVoice;
    }

    /**
     * The setters for the ban flags let a member's state be changed on this object after decoding,
     * without a new fetch.
     */
    public void setIsBanChat(int isBanChat) {
        this.mIsBanChat = isBanChat;
    }

    public void setIsBanVoice(int isBanVoice) {
        this.mIsBanVoice = isBanVoice;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public void setTeacherId(int teacherId) {
        this.mTeacherId = teacherId;
    }

    public void setCourseId(int courseId) {
        this.mCourseId = courseId;
    }

    public void setNickname(String nickname) {
        this.mNickname = nickname;
    }

    public void setGender(int gender) {
        this.mGender = gender;
    }

    public void setAvatar(String avatar) {
        this.mAvatar = avatar;
    }

    public void setVIPLevel(int VIPLevel) {
        this.mVIPLevel = VIPLevel;
    }

    public void setIsOnline(int isOnline) {
        this.mIsOnline = isOnline;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public int getFocusType() {
        return mFocusType;
    }

    public void setFocusType(int focusType) {
        this.mFocusType = focusType;
    }

    /**
     * Copies the teacher's id into both mId and mTeacherId, always marks the member online with 1,
     * and leaves course id, both ban flags and focus type at 0. A null teacherInfo throws
     * NullPointerException at the first getter call.
     */
    public static ClassMemberInfo from(TeacherInfo teacherInfo) {
        ClassMemberInfo classMemberInfo = new ClassMemberInfo();
        classMemberInfo.setId(teacherInfo.getId());
        classMemberInfo.setCity(teacherInfo.getCity());
        classMemberInfo.setUserId(teacherInfo.getUserId());
        classMemberInfo.setAvatar(teacherInfo.getAvatar());
        classMemberInfo.setNickname(teacherInfo.getNickName());
        classMemberInfo.setIsOnline(1);
        classMemberInfo.setGender(teacherInfo.getGender());
        classMemberInfo.setTeacherId(teacherInfo.getId());
        classMemberInfo.setVIPLevel(teacherInfo.getVIPLevel());

        return classMemberInfo;
    }
}
