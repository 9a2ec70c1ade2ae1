package chat;

import com.mellatec.common.lib.utils.ConvertUtils;

import java.util.HashMap;

import message.BaseMessage;

/**
 * A mute or unmute of one user. ban_type 0 is text chat, any other value voice; isban 1 means
 * muted, 0 means the mute was lifted.
 */
public class BanMessage extends BaseMessage
{
    private static final String USER_ID_KEY = "userid";
    private static final String BAN_TYPE_KEY = "ban_type";
    private static final String IS_BAN_KEY = "isban";

    public BanMessage(HashMap<String, Object> message)
    {
        super(message);
    }

    public String getUserId()
    {
        return getString(USER_ID_KEY);
    }

    public int getBanType()
    {
        return ConvertUtils.toInt(getString(BAN_TYPE_KEY));
    }

    public boolean isBanned()
    {
        return ConvertUtils.toInt(getString(IS_BAN_KEY)) == 1;
    }
}
