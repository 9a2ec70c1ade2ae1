/*
 * Wraps one private message kept as a string-keyed map, handing the map to BaseMessage and reading
 * each field back through getString with the key constants declared below. Text fields are
 * returned as stored, while the timestamp and voice duration are read as strings first and
 * converted to numbers with ConvertUtils.
 */
package com.mellatec.dafan.app.relation;

import message.BaseMessage;

import com.mellatec.common.lib.utils.ConvertUtils;

import java.util.HashMap;

public class PrivateMessage extends BaseMessage
{

    /**
     * 消息的ID
     */
    public static final String ID_KEY = "id";

    /**
     * 发送方的id
     */
    public static final String FROM_ID_KEY = "fromid";

    /**
     * 消息接收人的id
     */
    public static final String TO_ID_KEY = "toid";

    /**
     * 消息内容
     */
    public static final String MSG_KEY = "msg";

    /**
     * 消息时间戳
     */
    public static final String TS_KEY = "ts";

    /**
     * 消息是否已被读
     */
    public static final String IS_READED_KEY = "isreaded";

    /**
     * 发送方的昵称
     */
    public static final String FROM_NICKNAME_KEY = "fromnickname";

    /**
     * 发送方的头像
     */
    public static final String FROM_AVATAR_KEY = "fromavatar";

    /**
     * 接收方的昵称
     */
    public static final String TO_NICKNAME_KEY = "tonickname";

    /**
     * 接收方头像
     */
    public static final String TO_AVATAR_KEY = "toavatar";

    /**
     * 语音地址
     */
    public static final String VOICE_KEY = "voice";

    /**
     * 语音时长
     */
    public static final String DURATION_KEY = "duration";

    /**
     * The map is passed straight to BaseMessage, and every getter below reads from it by key, so
     * the map's keys must match the constants above.
     */
    public PrivateMessage(HashMap<String, Object> message)
    {
        super(message);
    }

    public String getId()
    {
        return getString(ID_KEY);
    }

    public String getFromId()
    {
        return getString(FROM_ID_KEY);
    }

    public String getToId()
    {
        return getString(TO_ID_KEY);
    }

    public String getMsg()
    {
        return getString(MSG_KEY);
    }

    /**
     * The timestamp is read as a string and converted to a long by ConvertUtils.toLong, so a
     * numeric value stored in the map is handled the same way as a numeric string.
     */
    public long getTs()
    {
        return ConvertUtils.toLong(getString(TS_KEY));
    }

    public String getFromNickname()
    {
        return getString(FROM_NICKNAME_KEY);
    }

    public String getFromAvatar()
    {
        return getString(FROM_AVATAR_KEY);
    }

    public String getToNickname()
    {
        return getString(TO_NICKNAME_KEY);
    }

    public String getToAvatar()
    {
        return getString(TO_AVATAR_KEY);
    }

    public String getVoice()
    {
        return getString(VOICE_KEY);
    }

    /**
     * The duration is read as a string and converted to an int by ConvertUtils.toInt.
     */
    public int getDuration()
    {
        return ConvertUtils.toInt(getString(DURATION_KEY));
    }
}
