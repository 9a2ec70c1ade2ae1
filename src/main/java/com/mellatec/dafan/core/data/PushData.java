/*
 * Maps a push payload into a type code, an int id and a chat room id; the constants name the type
 * codes.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushData implements Serializable
{
	public static final int TYPE_NONE = 0;
	public static final int TYPE_MESSAGE = 1;
	public static final int TYPE_CLASSROOM = 2;
	public static final int TYPE_CHANNEL = 3;
	public static final int TYPE_TEACHER = 4;
	public static final int TYPE_VIDEO_LIST = 5;
	public static final int TYPE_MY_COURSE = 6;
	public static final int TYPE_MY_INCOME = 7;
	public static final int TYPE_CLASS_CIRCLE = 8;
	public static final int TYPE_P2P_CHAT = 9;
	/**
	 * The parsed type is not checked against the constants, so an unknown value such as 12 reaches
	 * getType unchanged, and a missing key gives 0, which equals TYPE_NONE.
	 */
	@SerializedName("type")
	private int mType;
	@SerializedName("id")
	private int mId;
	@SerializedName("chat_room_id")
	private String mChatRoomId;

	public int getType()
	{
		return mType;
	}

	public int getId()
	{
		return mId;
	}

	public String getChatRoomId()
	{
		return mChatRoomId;
	}
	
}
