/*
 * Read-only record of a course linked to a user, as Gson maps it from JSON. There are getters and
 * no setters, so fields are filled only when the object is deserialized. Price, add time, gender
 * and the isclass flag are held as strings and converted through ConvertUtils on each read; the
 * other fields are returned as stored.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.ConvertUtils;

import java.io.Serializable;

public class UserCourseInfo implements Serializable {

    @SerializedName("id")
    private int mId;

    @SerializedName("userid")
    private String mUserId;

    @SerializedName("course_id")
    private int mCourseId;

    @SerializedName("teacher_id")
    private int mTeacherId;

    @SerializedName("teacher_userid")
    private String mTeacherUserId;

    @SerializedName("price")
    private String mPrice; //价钱

    @SerializedName("add_time")
    private String mAddTime;

    @SerializedName("title")
    private String mTitle;  //课程标题

    /**
     * Returned as the raw string, unlike add_time, which getAddTime converts to a long.
     */
    @SerializedName("course_starttime")
    private String mCourseTime;   //课程时间

    @SerializedName("type_name")
    private String mTypeName;   //课程类型

    @SerializedName("status_name")
    private String mStatusName;     //课程状态：招生中

    @SerializedName("hour_title")
    private String mIssue;  //期数

    @SerializedName("nickname")
    private String mNickName;

    /**
     * String flag: getIsGoing is true only when it converts to 1, and any other value reads as
     * false.
     */
    @SerializedName("isclass")
    private String mIsGoing;

    @SerializedName("gender")
    private String mGender;

    @SerializedName("avatar")
    private String mAvatar;

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getCourseId() {
        return mCourseId;
    }

    public int getTeacherId() {
        return mTeacherId;
    }

    public String getTeacherUserId() {
        return mTeacherUserId;
    }

    /**
     * Converted on each call, so the price reaches callers as an int.
     */
    public int getPrice() {
        return ConvertUtils.toInt(mPrice);
    }

    public long getAddTime() {
        return ConvertUtils.toLong(mAddTime);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCourseTime() {
        return mCourseTime;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public boolean getIsGoing() {
        return ConvertUtils.toInt(mIsGoing) == 1;
    }

    public String getIssue() {
        return mIssue;
    }

    public String getStatusName() {
        return mStatusName;
    }

    public String getNickName() {
        return mNickName;
    }

    public int getGender() {
        return ConvertUtils.toInt(mGender);
    }

    public String getAvatar() {
        return mAvatar;
    }
}
