// Stands in for the app's backend: the link from the backend stand-in to the chat server stand-in.
package stubserver.backend;

import java.util.Map;

/**
 * What the backend needs from the chat server: the socket URL of a room, and a way to push a server
 * event (ServerBanMessage, ServerChangeClass, getMessage...) to everyone in a room.
 * Rooms are named "course_<id>" (class room), "class_<id>" (班级 messages), "channel_<id>" (chat room)
 * and "singlechat".
 */
public interface ChatPush {
    void broadcast(String room, String event, Map<String, Object> fields);

    String roomUrl(String room);
}
