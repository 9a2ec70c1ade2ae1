/*
 * Maps a paged response whose "info" holds a page number, a has-more flag and a list of id strings
 * taken from "follows".
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FocusIdResult extends BaseData
{
	@SerializedName("info")
	private FocusInfo mFocusInfo;

	public FocusInfo getFocusInfo()
	{
		return mFocusInfo;
	}

	public static class FocusInfo implements Serializable
	{
		@SerializedName("ishaspage")
		private int mHasNextPage;
		@SerializedName("page")
		private int mCurrentPage;
		@SerializedName("follows")
		private List<String> mFocusIds = new ArrayList<String>();

		/**
		 * Only the exact value 1 counts as another page; 0, 2 or a missing "ishaspage" all give
		 * false.
		 */
		public boolean getHasNextPage()
		{
			return mHasNextPage == 1;
		}

		public int getCurrentPage()
		{
			return mCurrentPage;
		}

		public List<String> getFocusIds()
		{
			return mFocusIds;
		}
	}
}
