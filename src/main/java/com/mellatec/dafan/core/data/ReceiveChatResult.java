/*
 * Maps a response whose "info" holds a user's id, nickname and avatar together with a chat room id
 * and a chat id; ReceiveChatInfo exposes these through getters only.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReceiveChatResult extends BaseData
{
	@SerializedName("info")
	private ReceiveChatInfo mReceiveChatInfo;

	public ReceiveChatInfo getReceiveChatInfo()
	{
		return mReceiveChatInfo;
	}

	public static class ReceiveChatInfo implements Serializable
	{
		@SerializedName("userid")
		private String mUserId;
		@SerializedName("nickname")
		private String mNickname;
		@SerializedName("avatar")
		private String mAvatar;
		/**
		 * This field has no default, so a missing "chat_room_id" leaves it null, whereas
		 * FindChatInfo defaults the same key to the empty string.
		 */
		@SerializedName("chat_room_id")
		private String mChatRoomId;
		@SerializedName("chat_id")
		private int mChatId;

		public String getUserId()
		{
			return mUserId;
		}

		public String getNickname()
		{
			return mNickname;
		}

		public String getAvatar()
		{
			return mAvatar;
		}

		public String getChatRoomId()
		{
			return mChatRoomId;
		}

		public int getChatId()
		{
			return mChatId;
		}
	}
}
