/*
 * Maps a chat lookup response. The "info" object becomes FindChatInfo, which carries a section id,
 * a count, a room id, a chat id and a user list, and callers read it through getFindChatInfo.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FindChatResult extends BaseData
{
	@SerializedName("info")
	private FindChatInfo mFindChatInfo;

	public FindChatInfo getFindChatInfo()
	{
		return mFindChatInfo;
	}

	public static class FindChatInfo implements Serializable
	{
		@SerializedName("section_id")
		private int mSectionId;
		@SerializedName("count")
		private int mCount;
		/**
		 * Defaults to the empty string rather than null, so a response without "chat_room_id"
		 * still yields a non-null room id.
		 */
		@SerializedName("chat_room_id")
		private String mChatRoomId = "";
		@SerializedName("chat_id")
		private int mChatId;
		@SerializedName("userlist")
		private List<UserInfo> mUserInfos = new ArrayList<UserInfo>();

		public int getSectionId()
		{
			return mSectionId;
		}

		public int getCount()
		{
			return mCount;
		}

		public String getChatRoomId()
		{
			return mChatRoomId;
		}

		public int getChatId()
		{
			return mChatId;
		}

		public List<UserInfo> getUserInfos()
		{
			return mUserInfos;
		}
	}
}
