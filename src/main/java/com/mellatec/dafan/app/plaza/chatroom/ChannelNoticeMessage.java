/*
 * Wraps a channel-notice message's attribute map, exposing the notice text and the channel id,
 * which is read as a string and converted with ConvertUtils.toInt.
 */
package com.mellatec.dafan.app.plaza.chatroom;

import com.mellatec.common.lib.utils.ConvertUtils;

import java.util.HashMap;

import message.BaseMessage;

public class ChannelNoticeMessage extends BaseMessage
{
	private static final String KEY_NOTICE = "notice";
	private static final String KEY_CHANNEL_ID = "channel_id";

	public ChannelNoticeMessage(HashMap<String, Object> attrs)
	{
		super(attrs);
	}

	public int getChannelId()
	{
		return ConvertUtils.toInt(getString(KEY_CHANNEL_ID));
	}

	public String getNotice()
	{
		return getString(KEY_NOTICE);
	}
}
