package message;

import java.util.HashMap;

/**
 * A message pushed by the chat server: the event's fields by key. Subclasses read each field
 * through getString with their own key constants.
 */
public class BaseMessage
{
    private HashMap<String, Object> attrs;

    public BaseMessage(HashMap<String, Object> attrs)
    {
        this.attrs = attrs;
    }

    /**
     * The field as text, or null when the message has no such field. Numbers come as the server
     * wrote them, e.g. 3 gives "3".
     */
    protected String getString(String key)
    {
        Object value = attrs.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
