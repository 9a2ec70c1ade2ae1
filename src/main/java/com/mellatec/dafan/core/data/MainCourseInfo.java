/*
 * Maps one course entry from JSON. Most numeric values arrive as strings and are kept as strings,
 * and the int getters convert them with ConvertUtils.toInt on every call without caching. Titles,
 * descriptions, names and avatars pass through unchanged. Only the "isover" flag is parsed as an
 * int and read as a boolean.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.ConvertUtils;

import java.io.Serializable;

public class MainCourseInfo implements Serializable
{
	/**
	 * Ids arrive as strings; getId, getTeacherId and getCourseId convert them, while
	 * getTeacherUserId returns its string as is.
	 */
	@SerializedName("id")
	private String mId;
	@SerializedName("teacher_id")
	private String mTeacherId;
	@SerializedName("teacher_userid")
	private String mTeacherUserId;
	@SerializedName("title")
	private String mTitle;
	@SerializedName("price")
	private String mPrice;
	/**
	 * getLessonCount reads this as an int; the "course_starttime" value below stays text.
	 */
	@SerializedName("course_hours")
	private String mLessonCount;
	@SerializedName("course_starttime")
	private String mLessonTimeDes;
	@SerializedName("hour_title")
	private String mIssueTitle;
	/**
	 * getCourseStatus reads "isclass" as an int; its text form arrives separately in
	 * "status_name".
	 */
	@SerializedName("isclass")
	private String mCourseStatus; 
	@SerializedName("description")
	private String mDesc;
	@SerializedName("signcount")
	private String mSignCount;
	@SerializedName("nickname")
	private String mNickname;
	@SerializedName("gender")
	private String mGender;
	@SerializedName("avatar")
	private String mAvatar;
	@SerializedName("course_id")
	private String mCourseId;
	@SerializedName("status_name")
	private String mStatusName;
	@SerializedName("student_count")
	private String mStudentCount;
	@SerializedName("rate")
	private String mRate;
	@SerializedName("isover")
	private int mIsCourseOver;

	public int getId()
	{
		return ConvertUtils.toInt(mId);
	}

	public int getTeacherId()
	{
		return ConvertUtils.toInt(mTeacherId);
	}
	public String getTeacherUserId(){
		return mTeacherUserId;
	}

	public String getTitle()
	{
		return mTitle;
	}

    public int getPrice()
	{
		return ConvertUtils.toInt(mPrice);
	}

	public int getLessonCount()
	{
		return ConvertUtils.toInt(mLessonCount);
	}

	public String getLessonTimeDes()
	{
		return mLessonTimeDes;
	}

	public int getCourseStatus()
	{
		return ConvertUtils.toInt(mCourseStatus);
	}

	public String getDesc()
	{
		return mDesc;
	}

	public int getSignCount()
	{
		return ConvertUtils.toInt(mSignCount);
	}

	public String getNickname()
	{
		return mNickname;
	}

	public int getGender()
	{
		return ConvertUtils.toInt(mGender);
	}

	public String getAvatar()
	{
		return mAvatar;
	}

	public String getIssueTitle(){
		return mIssueTitle;
	}

	public String getStatusName()
	{
		return mStatusName;
	}
	
	public int getCourseId()
	{
		return ConvertUtils.toInt(mCourseId);
	}
	
	public int getStudentCount()
	{
		return ConvertUtils.toInt(mStudentCount);
	}
	
	public int getRate()
	{
		return ConvertUtils.toInt(mRate);
	}
	/**
	 * True only when "isover" is exactly 1; a 0 or a missing key gives false.
	 */
	public boolean isCourseOver()
	{
		return mIsCourseOver == 1;
	}

}
