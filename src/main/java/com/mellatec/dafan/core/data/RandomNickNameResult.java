/*
 * Maps a response whose "info" object holds one nickname string. Both the wrapper and the inner
 * RandomInfo have setters, so either one can be replaced or filled without JSON.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RandomNickNameResult extends BaseData
{
	@SerializedName("info")
	private RandomInfo mInfo;

	public RandomInfo getInfo()
	{
		return mInfo;
	}

	public void setInfo(RandomInfo info)
	{
		mInfo = info;
	}

	public static class RandomInfo implements Serializable
	{
		@SerializedName("nickname")
		private String mNickName;

		public String getNickName()
		{
			return mNickName;
		}

		public void setNickName(String nickName)
		{
			mNickName = nickName;
		}
	}
}
