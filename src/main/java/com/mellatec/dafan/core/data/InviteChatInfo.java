/*
 * Holds a chat room id, a section id and a chat id read from JSON; with no setters, other code can
 * read these values but not change them.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InviteChatInfo implements Serializable
{
	@SerializedName("chat_room_id")
	private String mChatRoomId;
	@SerializedName("section_id")
	private int mSectionId;
	@SerializedName("chat_id")
	private int mChatId;

	public String getChatRoomId()
	{
		return mChatRoomId;
	}

	public int getSectionId()
	{
		return mSectionId;
	}

	public int getChatId()
	{
		return mChatId;
	}
}
