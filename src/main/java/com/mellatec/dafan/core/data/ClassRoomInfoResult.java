/*
 * Models the classroom response: its info key decodes through Gson into one ClassRoomInfo that
 * bundles course settings, schedule, room id, chat URL, the user's reading position, the teacher
 * as a TeacherInfo and a list of SectionInfo. Unlike the member and message types, the ban and
 * preparation flags are exposed as booleans, each true only for the stored value 1. A few setters
 * let position, status, remaining time, elapsed time and preparation state be updated on the
 * decoded object after the response arrives.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassRoomInfoResult extends BaseData {

    /**
     * Null when the response has no info key, so callers must check getClassRoomInfo before use.
     */
    @SerializedName("info")
    private ClassRoomInfo mClassRoomInfo;

    public static class ClassRoomInfo implements Serializable {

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
        @SerializedName("course_hours")
        private int mClassCount;//课节数量
        @SerializedName("course_type")
        private int mClassType; //1,1v1  0,1vM
        @SerializedName("lang_type")
        private int mLangType; //语言类型， 0 中文 1 外教
        @SerializedName("class_time")
        private long mClassStartTime; //上课开始时间戳;
        @SerializedName("duration")
        private int mDuration; //总时长，分钟
        @SerializedName("isclass")
        private int mCourseStatus; //0,未开始 1，正在进行中 2，已结束
        @SerializedName("add_time")
        private long mAddTime; //课程发布时间
        @SerializedName("desc")
        private String mDesc;
        @SerializedName("hasclass_time")
        private int mClassLapse; //已上课时间
        @SerializedName("room_id")
        private String mRoomId; //教室id
        @SerializedName("single_price")
        private int mUnitPrice; //课节单价
        @SerializedName("lasttrycount")
        private int mFreeLessonCount; //试听课程数量
        @SerializedName("chat_url")
        private String mChatUrl; //聊天服务器地址
        /**
         * A string form of the start time, separate from the numeric class_time; this class does
         * not keep the two in step.
         */
        @SerializedName("course_starttime")
        private String mStartTime;

        @SerializedName("sign_id")
        private int mSignId;

        /**
         * Both ban fields hold the raw int; the getters below turn them into booleans.
         */
        @SerializedName("ban_voice")
        private int mIsBanVoice; //是否被禁言
        @SerializedName("ban_chat")
        private int mIsBanChat; //是否被禁言
        @SerializedName("position")
        private int mPosition; //最近阅读章节id
        @SerializedName("chapter_id")
        private int mChapterId;
        @SerializedName("chapter_title")
        private String mChapterTitle;
        @SerializedName("section_id")
        private int mSectionId;
        @SerializedName("section_title")
        private String mSectionTitle;
        /**
         * Can be replaced through setRemainTime, so a caller can refresh it without a new
         * response.
         */
        @SerializedName("remain_classtime")
        private long mRemainTime; //课程剩余时间戳
        /**
         * Stored as an int to match the JSON; setHasPrepared writes 1 or 0 and getHasPrepared
         * reads it back.
         */
        @SerializedName("ispreview")
        private int mHasPrepared; //是否已预习
        @SerializedName("course_hour_id")
        private int mLessonId; //当前课程课时
        @SerializedName("course_hour_rate")
        private int mLessonRate; //课程阅读的进度

        @SerializedName("teacherinfo")
        private TeacherInfo mTeacherInfo;

        /**
         * Starts empty, so a response without sectionlist still gives a usable list, and the
         * getter hands out this same list.
         */
        @SerializedName("sectionlist")
        private List<SectionInfo> mSectionInfos = new ArrayList<SectionInfo>();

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

        public int getUnitPrice() {
            return mUnitPrice;
        }

        public int getClassCount() {
            return mClassCount;
        }

        public int getClassType() {
            return mClassType;
        }

        public int getLangType() {
            return mLangType;
        }

        public String getStartTime() {
            return mStartTime;
        }

        public int getDuration() {
            return mDuration;
        }

        public int getCourseStatus() {
            return mCourseStatus;
        }

        public long getClassStartTime() {
            return mClassStartTime;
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

        public int getPosition() {
            return mPosition;
        }

        public String getRoomId() {
            return mRoomId;
        }

        public String getChatUrl() {
            return mChatUrl;
        }

        /**
         * Returns true only when the stored value is exactly 1; 0, a missing key or any other
         * number such as 2 all give false.
         */
        public boolean getIsBanChat() {
            return mIsBanChat == 1;
        }

        /**
         * Same rule as getIsBanChat: only 1 means the voice ban is on.
         */
        public boolean getIsBanVoice() {
            return mIsBanVoice == 1;
        }

        public int getSignId() {
            return mSignId;
        }

        public int getClassLapse() {
            return mClassLapse;
        }

        /**
         * Lets the elapsed class time be set after decoding, without a new fetch.
         */
        public void setClassLapse(int classLapse) {
            this.mClassLapse = classLapse;
        }

        public int getLessonRate() {
            return mLessonRate;
        }

        public int getLessonId() {
            return mLessonId;
        }

        /**
         * True only for 1, so a value set through setHasPrepared(true) reads back as true and
         * anything else as false.
         */
        public boolean getHasPrepared() {
            return mHasPrepared == 1;
        }

        public TeacherInfo getTeacherInfo() {
            return mTeacherInfo;
        }

        public List<SectionInfo> getSectionInfos() {
            return mSectionInfos;
        }

        /**
         * The position, chapter and section setters change only this object; they send nothing to
         * the server themselves.
         */
        public void setPosition(int position) {
            this.mPosition = position;
        }

        public void setChapterId(int chapterId) {
            this.mChapterId = chapterId;
        }

        public void setChapterTitle(String chapterTitle) {
            this.mChapterTitle = chapterTitle;
        }

        public void setSectionId(int sectionId) {
            this.mSectionId = sectionId;
        }

        public void setSectionTitle(String sectionTitle) {
            this.mSectionTitle = sectionTitle;
        }

        public long getRemainTime() {
            return mRemainTime;
        }

        public void setRemainTime(long remainTime) {
            this.mRemainTime = remainTime;
        }

        /**
         * Overwrites the status with any int; nothing here keeps it within the three listed codes.
         */
        public void setCourseStatus(int courseStatus) {
            this.mCourseStatus = courseStatus;
        }

        public int getFreeLessonCount() {
            return mFreeLessonCount;
        }

        public void setFreeLessonCount(int freeLessonCount) {
            mFreeLessonCount = freeLessonCount;
        }

        /**
         * Maps true to 1 and false to 0, the only values this setter writes.
         */
        public void setHasPrepared(boolean hasPrepared) {
            this.mHasPrepared = hasPrepared ? 1 :0;
        }
    }

    public ClassRoomInfo getClassRoomInfo() {
        return mClassRoomInfo;
    }
}
