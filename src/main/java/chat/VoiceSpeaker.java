/*
 * Wraps the field map of a ServerStartVoice or ServerEndVoice event. One class serves both, so
 * only the event name tells a start from a stop.
 */
package chat;

import java.util.HashMap;

import message.BaseMessage;

/**
 * The user who started or stopped talking (ServerStartVoice / ServerEndVoice).
 */
public class VoiceSpeaker extends BaseMessage
{
    private static final String USER_ID_KEY = "userid";
    private static final String NICKNAME_KEY = "nickname";

    public VoiceSpeaker(HashMap<String, Object> message)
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
}
