package chat;

import com.mellatec.common.lib.utils.ConvertUtils;

import java.util.HashMap;

import message.BaseMessage;

/**
 * The class started or ended. status 1 means started, any other value ended.
 */
public class ChangeClassMessage extends BaseMessage
{
    private static final String STATUS_KEY = "status";

    public ChangeClassMessage(HashMap<String, Object> message)
    {
        super(message);
    }

    public int getStatus()
    {
        return ConvertUtils.toInt(getString(STATUS_KEY));
    }
}
