/*
 * Maps a response whose "info" holds one chapter, with its id and content, plus a list of
 * PrepareSection entries. Each section carries an id, a title, a position string and a flag that
 * the class exposes as a boolean.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrepareLessonResult extends BaseData
{
	@SerializedName("info")
	private PrepareLessonInfo mPrepareLessonInfo;

	public PrepareLessonInfo getPrepareLessonInfo()
	{
		return mPrepareLessonInfo;
	}

	public static class PrepareLessonInfo implements Serializable
	{
		@SerializedName("chapter_id")
		private int mChapterId;
		@SerializedName("chapter_content")
		private String mChapterContent;
		/**
		 * Starts empty, so a missing "sections" key gives an empty list; the getter returns this
		 * same list.
		 */
		@SerializedName("sections")
		private List<PrepareSection> mPrepareSectionList = new ArrayList<PrepareSection>();

		public int getChapterId()
		{
			return mChapterId;
		}

		public String getChapterContent()
		{
			return mChapterContent;
		}

		public List<PrepareSection> getPrepareSectionList()
		{
			return mPrepareSectionList;
		}
	}

	public static class PrepareSection implements Serializable
	{
		@SerializedName("id")
		private int mId;
		@SerializedName("title")
		private String mTitle;
		/**
		 * Stored as an int so it matches the JSON form; setIsPrepared writes only 1 or 0.
		 */
		@SerializedName("ispreview")
		private int mIsPrepared;
		@SerializedName("position")
		private String mPosition;

		public int getId()
		{
			return mId;
		}

		/**
		 * Any value other than 1, such as a 2 in the JSON, reads as false.
		 */
		public boolean getIsPrepared()
		{
			return mIsPrepared == 1;
		}

		public String getTitle()
		{
			return mTitle;
		}

		public String getPosition()
		{
			return mPosition;
		}

		public void setId(int id)
		{
			mId = id;
		}

		public void setIsPrepared(boolean isPrepared)
		{
			mIsPrepared = (isPrepared? 1: 0);
		}

		public void setTitle(String title)
		{
			mTitle = title;
		}

		public void setPosition(String position)
		{
			mPosition = position;
		}
	}
}
