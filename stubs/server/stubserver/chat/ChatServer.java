// Stands in for the app's chat server (the chat_url of chat rooms, class rooms and class groups): a WebSocket server on 127.0.0.1.
package stubserver.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Rooms are named by the URL path (ws://127.0.0.1:port/ROOM). A member is who the handshake
 * headers say (userid, nickname, avatar; values URL-encoded in UTF-8, as chat.ChatClient sends
 * them). Every frame is JSON {"event": name, "data": fields}.
 * <p>
 * Client events: ClientSendMessage {content, nickname, avatar}, ClientStartVoice, ClientEndVoice.
 * Server events and their fields (the keys the app's chat.* wrappers read):
 * <ul>
 * <li>ServerLastMessage: array of getMessage entries, to the joiner only (the last 20).</li>
 * <li>welcome {userid, nickname, onlinecount, voice_state = members talking now}, to the room.</li>
 * <li>getMessage {userid, nickname, avatar, content, time (seconds)}, to the room, sender too.</li>
 * <li>ServerStartVoice / ServerEndVoice {userid, nickname}, to the room.</li>
 * <li>Pushed through broadcast() by the backend: ServerBanMessage {userid, ban_type (0 text,
 * else voice), isban (1 muted, 0 lifted)}, ServerSendKickUser {userid, nickname},
 * ServerSetChannelNotice {channel_id, notice}, ServerSetChannel {channel_id, name, img,
 * password}, ServerSetCourseSection {chapter_id, section_id, section_name}, ServerChangeClass
 * {status (1 started, else ended)}; a class group's getMessage may carry voice and duration; a
 * private message's getMessage in "singlechat" {id, fromid, toid, msg, ts, fromnickname,
 * fromavatar, voice, duration...} reaches its receiver only.</li>
 * </ul>
 */
public class ChatServer extends WebSocketServer {

    private static final int HISTORY_SIZE = 20;

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<String, Room> rooms = new HashMap<String, Room>();

    private static class Room {
        final Set<WebSocket> members = new HashSet<WebSocket>();
        final List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
        final Set<String> talking = new HashSet<String>();
    }

    private static class Member {
        String room;
        String userId;
        String nickname;
        String avatar;
    }

    /**
     * @param port 0 for any free port
     */
    public ChatServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /**
     * Returns once the server is listening (at most 10 s).
     */
    @Override
    public void start() {
        super.start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() {
        try {
            super.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String roomUrl(String room) {
        return "ws://127.0.0.1:" + getPort() + "/" + room;
    }

    /**
     * Sends one event to every member of the room; nothing when the room is empty. An event that
     * names its receiver (toid, as a private message in "singlechat" does) goes to that member only.
     */
    public void broadcast(String room, String event, Map<String, Object> fields) {
        synchronized (rooms) {
            Room r = rooms.get(room);
            if (r != null) {
                Object to = fields == null ? null : fields.get("toid");
                for (WebSocket conn : r.members) {
                    Member member = conn.getAttachment();
                    if (to == null || String.valueOf(to).equals(member.userId)) {
                        send(conn, event, fields);
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Member member = new Member();
        member.room = roomOf(handshake.getResourceDescriptor());
        member.userId = header(handshake, "userid");
        member.nickname = header(handshake, "nickname");
        member.avatar = header(handshake, "avatar");
        conn.setAttachment(member);
        synchronized (rooms) {
            Room r = rooms.get(member.room);
            if (r == null) {
                r = new Room();
                rooms.put(member.room, r);
            }
            r.members.add(conn);
            send(conn, "ServerLastMessage", new ArrayList<Map<String, Object>>(r.history));
            Map<String, Object> welcome = new LinkedHashMap<String, Object>();
            welcome.put("userid", member.userId);
            welcome.put("nickname", member.nickname);
            welcome.put("onlinecount", r.members.size());
            welcome.put("voice_state", r.talking.size());
            sendAll(r, "welcome", welcome);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Member member = conn.getAttachment();
        JsonObject frame = GSON.fromJson(text, JsonObject.class);
        String event = frame.get("event").getAsString();
        Map<String, Object> data = GSON.fromJson(frame.get("data"), new TypeToken<Map<String, Object>>() {
        }.getType());
        synchronized (rooms) {
            Room r = rooms.get(member.room);
            if (r == null) {
                return;
            }
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            out.put("userid", member.userId);
            out.put("nickname", data.containsKey("nickname") ? data.get("nickname") : member.nickname);
            if ("ClientSendMessage".equals(event)) {
                out.put("avatar", data.containsKey("avatar") ? data.get("avatar") : member.avatar);
                out.put("content", data.get("content"));
                out.put("time", System.currentTimeMillis() / 1000);
                r.history.add(out);
                if (r.history.size() > HISTORY_SIZE) {
                    r.history.remove(0);
                }
                sendAll(r, "getMessage", out);
            } else if ("ClientStartVoice".equals(event)) {
                r.talking.add(member.userId);
                sendAll(r, "ServerStartVoice", out);
            } else if ("ClientEndVoice".equals(event)) {
                r.talking.remove(member.userId);
                sendAll(r, "ServerEndVoice", out);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Member member = conn.getAttachment();
        if (member == null) {
            return;
        }
        synchronized (rooms) {
            Room r = rooms.get(member.room);
            if (r != null) {
                r.members.remove(conn);
                r.talking.remove(member.userId);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    /**
     * "/class_3?x=1" gives "class_3".
     */
    private static String roomOf(String path) {
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static String header(ClientHandshake handshake, String name) {
        try {
            return URLDecoder.decode(handshake.getFieldValue(name), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private void sendAll(Room r, String event, Object data) {
        for (WebSocket conn : r.members) {
            send(conn, event, data);
        }
    }

    private void send(WebSocket conn, String event, Object data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        frame.add("data", GSON.toJsonTree(data));
        if (conn.isOpen()) {
            conn.send(frame.toString());
        }
    }
}
