package chat;

import com.mellatec.common.lib.utils.ConvertUtils;

import java.util.HashMap;

import message.BaseMessage;

/**
 * A chat text pushed as getMessage, or one entry of ServerLastMessage. A class group message may
 * carry a voice clip in voice and duration instead of text.
 */
public class ChatMessage extends BaseMessage
{
    /**
     * 发送方的id
     */
    private static final String USER_ID_KEY = "userid";

    /**
     * 发送方的昵称
     */
    private static final String NICKNAME_KEY = "nickname";

    /**
     * 发送方的头像
     */
    private static final String AVATAR_KEY = "avatar";

    /**
     * 消息内容
     */
    private static final String CONTENT_KEY = "content";

    /**
     * 发送时间，单位秒
     */
    private static final String TIME_KEY = "time";

    /**
     * 语音地址
     */
    private static final String VOICE_KEY = "voice";

    /**
     * 语音时长
     */
    private static final String DURATION_KEY = "duration";

    public ChatMessage(HashMap<String, Object> message)
    {
        super(message);
    }

    public String getUserId()
    {
        return getString(USER_ID_KEY);
    }

    public String getNickname()
    {
        return getString(NICKNAME_KEY);
    }

    public String getAvatar()
    {
        return getString(AVATAR_KEY);
    }

    public String getContent()
    {
        return getString(CONTENT_KEY);
    }

    public long getTime()
    {
        return ConvertUtils.toLong(getString(TIME_KEY));
    }

    public String getVoice()
    {
        return getString(VOICE_KEY);
    }

    public int getDuration()
    {
        return ConvertUtils.toInt(getString(DURATION_KEY));
    }
}
