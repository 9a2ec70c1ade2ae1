/*
 * Maps a response whose "info" object carries a single count, read from "fav_count" and exposed
 * through getLikeCount.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LikeResult extends BaseData
{
	@SerializedName("info")
	private LikeInfo mLikeInfo;

	public LikeInfo getLikeInfo()
	{
		return mLikeInfo;
	}

	public static class LikeInfo implements Serializable
	{
		/**
		 * Stays 0 when "fav_count" is missing.
		 */
		@SerializedName("fav_count")
		private int mLikeCount;

		public int getLikeCount()
		{
			return mLikeCount;
		}
	}
}
