/*
 * Maps one message between a sender and a receiver: their ids, nicknames and avatars, the text, a
 * voice value with its duration, a timestamp and a read flag. The timestamp and read flag are kept
 * as strings, as they arrive in JSON, and are converted through ConvertUtils on each get and set,
 * so callers work with a long and a boolean.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.ConvertUtils;

import java.io.Serializable;

public class PrivateMessageInfo implements Serializable
{
	/**
	 * These are the values kept in "isreaded"; isReaded compares against IS_READED only, so any
	 * other number reads as unread.
	 */
	public static final int IS_READED = 1;
	public static final int IS_UNREADED = 0;

	@SerializedName("id")
	private String mMessageId;
	@SerializedName("toid")
	private String mToId;
	@SerializedName("fromid")
	private String mFromId;
	@SerializedName("msg")
	private String mMessage;
	@SerializedName("ts")
	private String mTimeStamp;
	@SerializedName("isreaded")
	private String mIsReaded;
	@SerializedName("userkey")
	private String mUserKey;
	
	@SerializedName("fromnickname")
	private String mFromNickName;
	
	@SerializedName("fromavatar")
	private String mFromAvatar;
	
	@SerializedName("tonickname")
	private String mToNickName;
	
	@SerializedName("toavatar")
	private String mToAvatar;
	
	@SerializedName("voice")
	private String mVoice;
	
	/**
	 * The duration is a plain int, unlike the timestamp, so it needs no conversion; this class
	 * does not fix its unit.
	 */
	@SerializedName("duration")
	private int mDuration;

	public String getMessageId()
	{
		return mMessageId;
	}

	public String getToId()
	{
		return mToId;
	}

	public String getFromId()
	{
		return mFromId;
	}

	public String getMessage()
	{
		return mMessage;
	}

	/**
	 * Parses the stored text on every call; a value written through setTimeStamp goes through
	 * ConvertUtils.toStr and comes back through ConvertUtils.toLong.
	 */
	public long getTimeStamp()
	{
		return ConvertUtils.toLong(mTimeStamp);
	}

	public boolean isReaded()
	{
		return ConvertUtils.toInt(mIsReaded) == IS_READED;
	}

	public String getUserKey()
	{
		return mUserKey;
	}

	public void setMessageId(String messageId)
	{
		mMessageId = messageId;
	}

	public void setToId(String toId)
	{
		mToId = toId;
	}

	public void setFromId(String fromId)
	{
		mFromId = fromId;
	}

	public void setMessage(String message)
	{
		mMessage = message;
	}

	public void setTimeStamp(long timeStamp)
	{
		mTimeStamp = ConvertUtils.toStr(timeStamp);
	}

	public void setIsReaded(boolean isReaded)
	{
		// The boolean becomes IS_READED or IS_UNREADED before it is converted to text, so isReaded
		// can later compare it with IS_READED.
		mIsReaded = ConvertUtils.toStr(isReaded ? IS_READED : IS_UNREADED);
	}

	public void setUserKey(String userKey)
	{
		mUserKey = userKey;
	}

	public String getFromNickName()
	{
		return mFromNickName;
	}

	public String getFromAvatar()
	{
		return mFromAvatar;
	}

	public String getToNickName()
	{
		return mToNickName;
	}

	public String getToAvatar()
	{
		return mToAvatar;
	}

	public void setFromNickName(String fromNickName)
	{
		mFromNickName = fromNickName;
	}

	public void setFromAvatar(String fromAvatar)
	{
		mFromAvatar = fromAvatar;
	}

	public void setToNickName(String toNickName)
	{
		mToNickName = toNickName;
	}

	public void setToAvatar(String toAvatar)
	{
		mToAvatar = toAvatar;
	}

	public String getVoice()
	{
		return mVoice;
	}

	public int getDuration()
	{
		return mDuration;
	}
	
	public void setVoice(String voice)
	{
		mVoice = voice;
	}

	
	public void setDuration(int duration)
	{
		mDuration = duration;
	}
	
}
