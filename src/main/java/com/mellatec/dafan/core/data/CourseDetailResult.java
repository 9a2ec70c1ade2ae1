/*
 * Models a course detail response: info decodes through Gson into one CourseDetailInfo with
 * pricing, sign-up limit, schedule, status, reading position, teacher name and the list of
 * TimetableItem lessons. Almost every field is read-only; only the sign-up maximum has a setter.
 * Several keys match those in ClassRoomInfo, but the Java names and types differ in places, so
 * values copied between the two need care.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseDetailResult extends BaseData {

    /**
     * Null when the response carries no info key.
     */
    @SerializedName("info")
    private CourseDetailInfo mCourseDetailInfo;

    public static class CourseDetailInfo implements Serializable {

        @SerializedName("id")
        private int mId;
        @SerializedName("teacher_id")
        private int mTeacherId;
        @SerializedName("teacher_userid")
        private String mTeacherUserId;
        @SerializedName("title")
        private String mTitle;
        @SerializedName("price")
        private int mPrice; //打折价格
        @SerializedName("max_sign_count")
        private int mMaxSignCount; //最大上限人数
        @SerializedName("single_price")
        private int mUnitPrice; //课节单价
        /**
         * The lesson count as a number, from course_hours, not from the list of lessons below.
         */
        @SerializedName("course_hours")
        private int mLessonCount;
        @SerializedName("textbook_id")
        private int mTextBookId;
        @SerializedName("course_type")
        private int mCourseType; //1,1v1  0,1vM
        @SerializedName("lang_type")
        private int mLangType; //语言类型， 0 中文 1 外教
        /**
         * Defaults to an empty string, so a response without course_starttime gives an empty value
         * rather than null.
         */
        @SerializedName("course_starttime")
        private String mLessonTimeDes = "";
        @SerializedName("duration")
        private int mDuration; //总时长，分钟
        @SerializedName("isclass")
        private int mLessonStatus; //0,未开始 1，正在进行中 2，已结束
        /**
         * Bound to class_time, the same key that ClassRoomInfo stores as mClassStartTime, and held
         * as a long.
         */
        @SerializedName("class_time")
        private long mLessonLapse; //已上课时间
        @SerializedName("desc")
        private String mDesc;
        @SerializedName("add_time")
        private long mAddTime; //课程发布时间
        @SerializedName("chapter_id")
        private int mChapterId;
        @SerializedName("chapter_title")
        private String mChapterTitle;
        @SerializedName("section_id")
        private int mSectionId;
        @SerializedName("section_title")
        private String mSectionTitle;
        /**
         * Kept as a String here, while ClassRoomInfo and CourseInfo hold position as an int, so it
         * must be converted before use as a number.
         */
        @SerializedName("position")
        private String mPosition;
        /**
         * Hour and minute come as two separate ints, and both read as 0 when absent, which a
         * caller cannot tell apart from a real midnight start.
         */
        @SerializedName("start_hour")
        private int mStartHour;
        @SerializedName("start_min")
        private int mStartMinute;
        @SerializedName("teacher_nickname")
        private String mTeacherNickname;
        @SerializedName("sign_id")
        private int mSignId;

        /**
         * Starts empty, so a missing coursehours key still gives a list; this key differs from
         * course_hours, which fills mLessonCount.
         */
        @SerializedName("coursehours")
        private List<TimetableItem> mTimetableItems = new ArrayList<TimetableItem>();

        public int getId() {
            return mId;
        }

        public int getTeacherId() {
            return mTeacherId;
        }

        public String getTeacherUserId() {
            return mTeacherUserId;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getPrice() {
            return mPrice;
        }

        public int getMaxSignCount() {
            return mMaxSignCount;
        }

        public int getUnitPrice() {
            return mUnitPrice;
        }

        public int getLessonCount() {
            return mLessonCount;
        }

        public int getTextBookId() {
            return mTextBookId;
        }

        public int getCourseType() {
            return mCourseType;
        }

        public int getLangType() {
            return mLangType;
        }

        public String getLessonTimeDes() {
            return mLessonTimeDes;
        }

        public int getDuration() {
            return mDuration;
        }

        public int getLessonStatus() {
            return mLessonStatus;
        }

        public long getLessonLapse() {
            return mLessonLapse;
        }

        public String getDesc() {
            return mDesc;
        }

        public long getAddTime() {
            return mAddTime;
        }

        public int getChapterId() {
            return mChapterId;
        }

        public String getChapterTitle() {
            return mChapterTitle;
        }

        public int getSectionId() {
            return mSectionId;
        }

        public String getSectionTitle() {
            return mSectionTitle;
        }

        public String getPosition() {
            return mPosition;
        }

        public int getStartHour() {
            return mStartHour;
        }

        public int getStartMinute() {
            return mStartMinute;
        }

        public int getSignId() {
            return mSignId;
        }

        /**
         * The only setter here, so the sign-up limit is the one value a caller can change after
         * decoding.
         */
        public void setMaxSignCount(int maxSignCount) {
            this.mMaxSignCount = maxSignCount;
        }

        public String getTeacherNickname() {
            return mTeacherNickname;
        }

        /**
         * Returns the list itself, so callers that add or remove items change this object.
         */
        public List<TimetableItem> getTimetableItems() {
            return mTimetableItems;
        }
    }

    public CourseDetailInfo getCourseDetailInfo() {
        return mCourseDetailInfo;
    }
}
