/*
 * Plain record of one balance entry, filled from JSON by its serialized names or built by hand
 * through the setters. Every getter and setter passes its value straight through with no
 * conversion.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IncomeInfo implements Serializable
{
	@SerializedName("userid")
	private String mUserId;
	/**
	 * Raw int category from "type"; this class defines no constants for its values.
	 */
	@SerializedName("type")
	private int mType;
	@SerializedName("id")
	private int mId;
	@SerializedName("description")
	private String mDescription;
	@SerializedName("balance")
	private float mBalance;
	/**
	 * Held as a long, so values beyond the int range fit; this class does not fix its unit.
	 */
	@SerializedName("add_time")
	private long mAddTime;
	
	public int getId()
	{
		return mId;
	}
	
	public String getUserId()
	{
		return mUserId;
	}

	public float getBalance()
	{
		return mBalance;
	}

	public int getType()
	{
		return mType;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public long getAddTime()
	{
		return mAddTime;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public void setUserId(String userId)
	{
		mUserId = userId;
	}

	public void setBalance(float balance)
	{
		mBalance = balance;
	}

	public void setType(int type)
	{
		mType = type;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}

	public void setAddTime(long addTime)
	{
		mAddTime = addTime;
	}
}
