/*
 * Holds one course entry as Gson decodes it from JSON, each field bound to the key in its
 * annotation, and offers only getters, so instances are read-only after decoding. It mixes course
 * data with the teacher's avatar, nickname and gender, and with the reader's chapter, section and
 * position. The status is given both as a code in isclass and as a display name in status_name;
 * the class does not keep them in step.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CourseInfo implements Serializable {
    @SerializedName("id")
    private int mId;
    @SerializedName("avatar")
    private String mAvatar;
    @SerializedName("nickname")
    private String mNickname;
    @SerializedName("teacher_id")
    private int mTeacherId;
    @SerializedName("teacher_userid")
    private String mTeacherUserId;
    @SerializedName("course_hours")
    private int mClassCount;//课节数量
    @SerializedName("sign_count")
    private int mStudentApplyCount;//已报名人数
    @SerializedName("textbook_id")
    private int mTextbookId;
    @SerializedName("title")
    private String mTitle;
    /**
     * The JSON key is description here, not desc as in the course detail and classroom types.
     */
    @SerializedName("description")
    private String mDesc;
    @SerializedName("price")
    private int mPrice; //打折价格
    @SerializedName("course_type")
    private int mCourseType; //1,1v1  0,1vM
    @SerializedName("lang_type")
    private int mLangType; //语言类型， 0 中文 1 外教
    /**
     * A string form of the course time, kept apart from the numeric class_time below.
     */
    @SerializedName("course_starttime")
    private String mStartEndTime;
    /**
     * A long holds the timestamp, so it is not cut off at the int range.
     */
    @SerializedName("class_time")
    private long mStartTime; //上课开始时间戳;
    @SerializedName("duration")
    private int mDuration; //总时长，分钟
    /**
     * Ints missing from the JSON read as 0, which here matches the not-started code, so an absent
     * status cannot be told apart from a real one.
     */
    @SerializedName("isclass")
    private int mCourseStatus; //0,未开始 1，正在进行中 2，已结束
    @SerializedName("add_time")
    private long mAddTime; //课程发布时间
    @SerializedName("single_price")
    private int mUnitPrice; //课节单价
    @SerializedName("chapter_id")
    private int mChapterId; //当前教材
    @SerializedName("chapter_title")
    private String mChapterTitle;
    @SerializedName("section_id")
    private int mSectionId; //当前章
    @SerializedName("section_title")
    private String mSectionTitle; 
    /**
     * An int here, while CourseDetailInfo holds the same key as a String.
     */
    @SerializedName("position")
    private int mPosition; //最近阅读节
    @SerializedName("hour_title")
    private String mIssueTitle; //最近阅读节标题名
    @SerializedName("status_name")
    private String mStatusName; //状态名称
    /**
     * Raw int from the JSON; no mapping to a display value is done here.
     */
    @SerializedName("gender")
    private int mGender;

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

    public int getCourseType() {
        return mCourseType;
    }

    public int getLangType() {
        return mLangType;
    }

    public String getStartEndTime() {
        return mStartEndTime;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getCourseStatus() {
        return mCourseStatus;
    }

    public long getStartTime() {
        return mStartTime;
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

    public int getStudentApplyCount() {
        return mStudentApplyCount;
    }

    public int getTextbookId() {
        return mTextbookId;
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

    public String getIssueTitle() {
        return mIssueTitle;
    }

    public String getStatusName() {
        return mStatusName;
    }
}
