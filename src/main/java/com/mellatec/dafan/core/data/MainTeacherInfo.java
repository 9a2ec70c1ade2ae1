/*
 * Plain record for one teacher entry, read from JSON or filled by hand. Unlike the course entries,
 * its ids, rate and student count are parsed straight into ints, and every getter and setter
 * passes its value through unchanged.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MainTeacherInfo implements Serializable
{
	/**
	 * mId and mTeacherId are two separate ints read from "id" and "teacher_id"; mUserId is a third
	 * identifier, held as a string.
	 */
	@SerializedName("id")
	private int mId;
	/**
	 * This key is "userId" in camel case, while the other keys here are lower case with
	 * underscores, so a JSON field named "user_id" would not map to it.
	 */
	@SerializedName("userId")
	private String mUserId;
	@SerializedName("teacher_id")
	private int mTeacherId;
	@SerializedName("nickname")
	private String mNickname;
	@SerializedName("city_name")
	private String mCityName;
	@SerializedName("avatar")
	private String mAvatar;
	@SerializedName("user_type")
	private int mUserType;
	@SerializedName("rate")
	private int mRate;    //评分
	@SerializedName("student_count")
	private int mStudentCount; //学生数
	@SerializedName("description")
	private String mDescription; // 简介

	public int getId()
	{
		return mId;
	}
	
	public String getUserId()
	{
		return mUserId;
	}

	public int getTeacherId()
	{
		return mTeacherId;
	}

	public String getNickname()
	{
		return mNickname;
	}

	public String getCityName()
	{
		return mCityName;
	}

	public String getAvatar()
	{
		return mAvatar;
	}
	
	public int getUserType()
	{
		return mUserType;
	}
	
	public int getRate()
	{
		return mRate;
	}
	
	public int getStudentCount()
	{
		return mStudentCount;
	}
	
	public String getDescription()
	{
		return mDescription;
	}

	/**
	 * The setters let code build an entry without JSON; none of them checks its argument.
	 */
	public void setId(int id)
	{
		mId = id;
	}

	public void setUserId(String userId)
	{
		mUserId = userId;
	}

	public void setTeacherId(int teacherId)
	{
		mTeacherId = teacherId;
	}

	public void setNickname(String nickname)
	{
		mNickname = nickname;
	}

	public void setCityName(String cityName)
	{
		mCityName = cityName;
	}

	public void setAvatar(String avatar)
	{
		mAvatar = avatar;
	}

	public void setUserType(int userType)
	{
		mUserType = userType;
	}

	public void setRate(int rate)
	{
		mRate = rate;
	}

	public void setStudentCount(int studentCount)
	{
		mStudentCount = studentCount;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}
}
