package chat;

import com.mellatec.common.lib.utils.ConvertUtils;

import java.util.HashMap;

import message.BaseMessage;

/**
 * Sent to the whole room when a user joins: who joined, how many are online now, and the room's
 * voice state (the number of members talking; above 0 the joiner's voice button is disabled).
 */
public class WelcomeMessage extends BaseMessage
{
    private static final String USER_ID_KEY = "userid";
    private static final String NICKNAME_KEY = "nickname";
    private static final String ONLINE_COUNT_KEY = "onlinecount";
    private static final String VOICE_STATE_KEY = "voice_state";

    public WelcomeMessage(HashMap<String, Object> message)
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

    public int getOnlineCount()
    {
        return ConvertUtils.toInt(getString(ONLINE_COUNT_KEY));
    }

    /**
     * Kept as text; the rooms convert it with ConvertUtils.toInt.
     */
    public String getVoiceState()
    {
        return getString(VOICE_STATE_KEY);
    }
}
