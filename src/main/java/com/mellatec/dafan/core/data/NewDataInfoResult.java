/*
 * Maps three counters from "info" that arrive as strings. NewDataInfo parses each one to an int on
 * read and turns ints back into text on write, so callers deal only in ints.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.ConvertUtils;

import java.io.Serializable;

public class NewDataInfoResult extends BaseData
{
	@SerializedName("info")
	private NewDataInfo mNewDataInfo;

	public NewDataInfo getNewDataInfo()
	{
		return mNewDataInfo;
	}

	public void setNewDataInfo(NewDataInfo info)
	{
		mNewDataInfo = info;
	}

	public static class NewDataInfo implements Serializable
	{
		@SerializedName("newmsg")
		private String mNewMessage;
		@SerializedName("newfocus")
		private String mNewFocus;
		@SerializedName("newclassmsg")
		private String mNewClassMessage;

		public int getNewClassMessage()
		{
			return ConvertUtils.toInt(mNewClassMessage);
		}

		/**
		 * Uses String.valueOf rather than ConvertUtils.toStr. For example, 3 becomes "3", which
		 * getNewClassMessage then parses back through ConvertUtils.toInt.
		 */
		public void setNewClassMessage(int classMessage)
		{
			mNewClassMessage = String.valueOf(classMessage);
		}

		public int getNewMessage()
		{
			return ConvertUtils.toInt(mNewMessage);
		}

		public void setNewMessage(int newMessage)
		{
			mNewMessage = ConvertUtils.toStr(newMessage);
		}

		public int getNewFocus()
		{
			return ConvertUtils.toInt(mNewFocus);
		}

		public void setNewFocus(int newFocus)
		{
			mNewFocus = ConvertUtils.toStr(newFocus);
		}
	}
}
