/*
 * Maps a teacher detail response: "info" becomes TeacherDetailInfo, holding identity, profile
 * text, VIP level, rating figures, focus status and a CourseInfo list. Several numbers arrive as
 * strings (rate, rate_count, student_count, gender, add_time, cert_type). Each is parsed through
 * ConvertUtils every time its getter runs. The focus status is the only value that can be changed
 * after parsing, through setFocusStatus.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.ConvertUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TeacherDetailInfoResult extends BaseData{

    @SerializedName("info")
    private TeacherDetailInfo mTeacherDetailInfo;

    public TeacherDetailInfo getTeacherDetailInfo() {
        return mTeacherDetailInfo;
    }

    public static class TeacherDetailInfo implements Serializable{


        @SerializedName("userid")
        private String mUserId;
        @SerializedName("id")
        private int mId;
        @SerializedName("avatar")
        private String mAvatar;
        @SerializedName("gender")
        private String mGender;
        @SerializedName("city_name")
        private String mCityName;
        @SerializedName("name")
        private String mName;
        @SerializedName("nickname")
        private String mNickName;
        @SerializedName("description")
        private String mDescription;

        @SerializedName("vip_type")
        private int mVIPLevel;

        /**
         * A string in the JSON; getAddTime turns it into a long with ConvertUtils.toLong.
         */
        @SerializedName("add_time")
        private String mAddTime;
        /**
         * getIsCert is true only when this string parses to exactly 1; any other result gives
         * false.
         */
        @SerializedName(value = "cert_type")
        private String mIsCert ;

        public int getId() {
            return mId;
        }

        public String getUserId() {
            return mUserId;
        }
        @SerializedName("rate")
        private String mRate;
        @SerializedName("rate_count")
        private String mRatePeopleCount;
        @SerializedName("student_count")
        private String mStudentCount;
        /**
         * Unlike the string counters, "fav_type" is an int here, and setFocusStatus overwrites it
         * directly.
         */
        @SerializedName("fav_type")
        private int mFocusStatus;
        /**
         * Starts empty for objects made with new; getCourseInfos returns this list itself, not a
         * copy.
         */
        @SerializedName("courselist")
        private List<CourseInfo> mCourseInfos = new ArrayList<CourseInfo>();

        /**
         * Getters like this one parse their string field on every call rather than storing the
         * number.
         */
        public int getRate() {
            return ConvertUtils.toInt(mRate);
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

        public long getAddTime(){
            return ConvertUtils.toLong(mAddTime);
        }

        public String getAvatar() {

            return mAvatar;

        }

        public boolean getIsCert() {
            return ConvertUtils.toInt(mIsCert)==1;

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

        public int getFocusStatus() {
            return mFocusStatus;
        }

        public int getVIPLevel() {
            return mVIPLevel;
        }

        public String getName(){
            return mName;
        }

        public void setFocusStatus(int focusStatus){
            mFocusStatus = focusStatus;
        }

        public List<CourseInfo> getCourseInfos() {
            return mCourseInfos;
        }

    }
}
