/*
 * Read-only view over a channel-settings message's attribute map. Name, icon (stored under "img")
 * and password are returned as strings, and the channel id is read as a string and converted to
 * int with ConvertUtils.toInt.
 */
package com.mellatec.dafan.app.plaza.chatroom;

import com.mellatec.common.lib.utils.ConvertUtils;

import java.util.HashMap;

import message.BaseMessage;

public class ChannelSettingMessage extends BaseMessage
{
	private static final String KEY_NAME = "name";
	private static final String KEY_ICON = "img";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_CHANNEL_ID = "channel_id";

	public ChannelSettingMessage(HashMap<String, Object> attrs)
	{
		super(attrs);
	}

	public int getChannelId()
	{
		return ConvertUtils.toInt(getString(KEY_CHANNEL_ID));
	}

	public String getName()
	{
		return getString(KEY_NAME);
	}

	public String getIcon()
	{
		return getString(KEY_ICON);
	}

	public String getPassword()
	{
		return getString(KEY_PASSWORD);
	}
}
