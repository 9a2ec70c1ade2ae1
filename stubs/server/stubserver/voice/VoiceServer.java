// Stands in for the voice SDK's voice server: control messages over TCP (one JSON object a line) and voice relayed over UDP, on 127.0.0.1.
package stubserver.voice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The protocol the app's com.taldelor.service.Connection and Session speak.
 * <p>
 * Client to server: login {username, password (JSON text with appKey), channel, udpPort},
 * join {channel, password}, talkState {state}, userState {session, muted, deaf, selfMuted,
 * selfDeaf} (any of the four), memberType {session, memberType}, talkMode {channel, mode},
 * channelState {channel, name}, kick {session}, text {channel, message}.
 * <p>
 * Server to client: reject {reason} (LoginFailedReason ordinal: 2 invalid username, 3 wrong
 * password, 5 username in use, 8 invalid channel), userState {session, name, channel, muted, deaf,
 * selfMuted, selfDeaf} (on a change only the changed fields), serverSync {session, codec},
 * userRemove {session, kicked}, talkState {session, state}, memberTypes {channel, types: {name:
 * MemberType ordinal}}, talkMode {channel, mode}, channelState {channel, name}, permissionDenied
 * {reason} (PermissionDenyType ordinal, 11 channel does not exist), text {session, channel,
 * message}.
 * <p>
 * Channel 1 is the lobby every login starts in; the login then moves the user to the channel it
 * names. Rooms are channels opened with openChannel (the web API does, when it hands out a
 * token). Joining a room sends its member types (all Common until changed) and its talk mode
 * (Freedom until changed).
 * <p>
 * UDP: a client sends [type &lt;&lt; 5][varint sequence][varint length | 0x2000 on the last
 * packet][frame] from the port it named at login. The server relays it to the other members of
 * the sender's room as [type &lt;&lt; 5][varint sender session][the rest], unless the sender is
 * muted or a receiver deafened.
 */
public class VoiceServer {

    private static final int LOBBY = 1;
    private static final int CODEC = 4;

    private final Gson gson = new Gson();

    private ServerSocket serverSocket;
    private DatagramSocket udpSocket;

    private final Map<Integer, Client> clients = new LinkedHashMap<Integer, Client>();
    private final Map<Integer, Room> rooms = new HashMap<Integer, Room>();
    private final Map<String, Integer> roomIds = new HashMap<String, Integer>();
    private int nextSession = 1;
    private int nextRoom = 2;

    private static class Client {
        Socket socket;
        Writer out;
        int session;
        String name;
        int channel = LOBBY;
        boolean muted;
        boolean deaf;
        boolean selfMuted;
        boolean selfDeaf;
        int talkState;
        SocketAddress udpAddress;
    }

    private static class Room {
        int id;
        String name;
        int talkMode;
        final Map<String, Integer> memberTypes = new HashMap<String, Integer>();
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        serverSocket = new ServerSocket(0, 50, loopback);
        udpSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        Thread accept = new Thread("voice-accept") {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        new Thread("voice-client") {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        Thread udp = new Thread("voice-udp") {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    while (true) {
                        packet.setLength(buffer.length);
                        udpSocket.receive(packet);
                        relay(packet.getSocketAddress(), buffer, packet.getLength());
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        };
        udp.setDaemon(true);
        udp.start();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        udpSocket.close();
        synchronized (this) {
            for (Client c : new ArrayList<Client>(clients.values())) {
                close(c);
            }
        }
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getUdpPort() {
        return udpSocket.getLocalPort();
    }

    /**
     * Whether a user is logged in under this name.
     */
    public synchronized boolean holds(String name) {
        return findClient(name) != null;
    }

    /**
     * The room for one app's channel, opened on first use; the same arguments give the same id.
     */
    public synchronized int openChannel(String appKey, int channelId) {
        String key = appKey + "_" + channelId;
        Integer id = roomIds.get(key);
        if (id == null) {
            Room room = new Room();
            room.id = nextRoom++;
            room.name = key;
            rooms.put(room.id, room);
            roomIds.put(key, room.id);
            id = room.id;
        }
        return id;
    }

    private void serve(Socket socket) {
        Client client = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "utf-8");
            String line = in.readLine();
            if (line == null)
                return;
            client = login(socket, out, JsonParser.parseString(line).getAsJsonObject());
            if (client == null) {
                socket.close();
                return;
            }
            while ((line = in.readLine()) != null) {
                handle(client, JsonParser.parseString(line).getAsJsonObject());
            }
        } catch (Exception e) {
            // connection gone
        } finally {
            if (client != null)
                disconnect(client, false);
        }
    }

    private synchronized Client login(Socket socket, Writer out, JsonObject msg) {
        String name = msg.has("username") ? msg.get("username").getAsString() : "";
        int reason = -1;
        JsonObject password = null;
        try {
            password = JsonParser.parseString(msg.get("password").getAsString()).getAsJsonObject();
        } catch (Exception e) {
        }
        int channel = msg.has("channel") ? msg.get("channel").getAsInt() : LOBBY;
        if (name.isEmpty()) {
            reason = 2;
        } else if (password == null || !password.has("appKey")) {
            reason = 3;
        } else if (findClient(name) != null) {
            reason = 5;
        } else if (channel != LOBBY && !rooms.containsKey(channel)) {
            reason = 8;
        }
        Client client = new Client();
        client.socket = socket;
        client.out = out;
        if (reason >= 0) {
            send(client, message("reject", "reason", reason));
            return null;
        }
        client.session = nextSession++;
        client.name = name;
        client.udpAddress = new InetSocketAddress(socket.getInetAddress(), msg.get("udpPort").getAsInt());
        for (Client other : clients.values()) {
            send(client, fullState(other));
        }
        clients.put(client.session, client);
        broadcast(fullState(client));
        send(client, message("serverSync", "session", client.session, "codec", CODEC));
        if (channel != LOBBY)
            move(client, channel);
        return client;
    }

    private synchronized void handle(Client client, JsonObject msg) {
        String type = msg.get("type").getAsString();
        if ("join".equals(type)) {
            int channel = msg.get("channel").getAsInt();
            if (channel == LOBBY || rooms.containsKey(channel)) {
                move(client, channel);
            } else {
                send(client, message("permissionDenied", "reason", 11));
            }
        } else if ("talkState".equals(type)) {
            client.talkState = msg.get("state").getAsInt();
            broadcastChannel(client.channel, message("talkState", "session", client.session, "state", client.talkState));
        } else if ("userState".equals(type)) {
            Client target = clients.get(msg.get("session").getAsInt());
            if (target == null)
                return;
            JsonObject change = message("userState", "session", target.session);
            if (msg.has("muted"))
                change.addProperty("muted", target.muted = msg.get("muted").getAsBoolean());
            if (msg.has("deaf"))
                change.addProperty("deaf", target.deaf = msg.get("deaf").getAsBoolean());
            // Only a user may change its own self flags.
            if (target == client && msg.has("selfMuted"))
                change.addProperty("selfMuted", target.selfMuted = msg.get("selfMuted").getAsBoolean());
            if (target == client && msg.has("selfDeaf"))
                change.addProperty("selfDeaf", target.selfDeaf = msg.get("selfDeaf").getAsBoolean());
            broadcast(change);
        } else if ("memberType".equals(type)) {
            Client target = clients.get(msg.get("session").getAsInt());
            Room room = target == null ? null : rooms.get(target.channel);
            if (room != null) {
                room.memberTypes.put(target.name, msg.get("memberType").getAsInt());
                broadcastChannel(room.id, memberTypes(room));
            }
        } else if ("talkMode".equals(type)) {
            Room room = rooms.get(msg.get("channel").getAsInt());
            if (room != null) {
                room.talkMode = msg.get("mode").getAsInt();
                broadcastChannel(room.id, message("talkMode", "channel", room.id, "mode", room.talkMode));
            }
        } else if ("channelState".equals(type)) {
            Room room = rooms.get(msg.get("channel").getAsInt());
            if (room != null) {
                room.name = msg.get("name").getAsString();
                broadcastChannel(room.id, message("channelState", "channel", room.id, "name", room.name));
            }
        } else if ("kick".equals(type)) {
            Client target = clients.get(msg.get("session").getAsInt());
            if (target != null)
                disconnect(target, true);
        } else if ("text".equals(type)) {
            JsonObject text = message("text", "session", client.session, "channel", client.channel, "message", msg.get("message").getAsString());
            for (Client c : clients.values()) {
                if (c != client && c.channel == client.channel)
                    send(c, text);
            }
        }
    }

    /**
     * Leaving a channel ends the user's talking there.
     */
    private void move(Client client, int channel) {
        if (client.talkState != 0) {
            client.talkState = 0;
            broadcastChannel(client.channel, message("talkState", "session", client.session, "state", 0));
        }
        client.channel = channel;
        broadcast(message("userState", "session", client.session, "channel", channel));
        Room room = rooms.get(channel);
        if (room != null) {
            broadcastChannel(channel, memberTypes(room));
            send(client, message("talkMode", "channel", channel, "mode", room.talkMode));
        }
    }

    private synchronized void disconnect(Client client, boolean kicked) {
        if (clients.remove(client.session) == null)
            return;
        JsonObject remove = message("userRemove", "session", client.session, "kicked", kicked);
        send(client, remove);
        broadcast(remove);
        close(client);
    }

    private void close(Client client) {
        try {
            client.socket.close();
        } catch (IOException e) {
        }
    }

    private void relay(SocketAddress from, byte[] data, int len) {
        List<Client> targets = new ArrayList<Client>();
        Client sender = null;
        synchronized (this) {
            for (Client c : clients.values()) {
                if (c.udpAddress.equals(from))
                    sender = c;
            }
            if (sender == null || sender.channel == LOBBY || sender.muted || sender.selfMuted || len < 1)
                return;
            for (Client c : clients.values()) {
                if (c != sender && c.channel == sender.channel && !c.deaf && !c.selfDeaf)
                    targets.add(c);
            }
        }
        byte[] session = varint(sender.session);
        byte[] out = new byte[len + session.length];
        out[0] = data[0];
        System.arraycopy(session, 0, out, 1, session.length);
        System.arraycopy(data, 1, out, 1 + session.length, len - 1);
        for (Client c : targets) {
            try {
                udpSocket.send(new DatagramPacket(out, out.length, c.udpAddress));
            } catch (IOException e) {
            }
        }
    }

    /**
     * The client's variable-length integer, for values below 2^28.
     */
    private static byte[] varint(int v) {
        if (v < 0x80)
            return new byte[] { (byte) v };
        if (v < 0x4000)
            return new byte[] { (byte) ((v >> 8) | 0x80), (byte) v };
        if (v < 0x200000)
            return new byte[] { (byte) ((v >> 16) | 0xC0), (byte) (v >> 8), (byte) v };
        return new byte[] { (byte) ((v >> 24) | 0xE0), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    private JsonObject fullState(Client c) {
        JsonObject state = message("userState", "session", c.session, "name", c.name, "channel", c.channel);
        state.addProperty("muted", c.muted);
        state.addProperty("deaf", c.deaf);
        state.addProperty("selfMuted", c.selfMuted);
        state.addProperty("selfDeaf", c.selfDeaf);
        return state;
    }

    private JsonObject memberTypes(Room room) {
        JsonObject types = new JsonObject();
        for (Client c : clients.values()) {
            if (c.channel == room.id) {
                Integer t = room.memberTypes.get(c.name);
                types.addProperty(c.name, t == null ? 0 : t);
            }
        }
        JsonObject msg = message("memberTypes", "channel", room.id);
        msg.add("types", types);
        return msg;
    }

    private Client findClient(String name) {
        for (Client c : clients.values()) {
            if (c.name.equals(name))
                return c;
        }
        return null;
    }

    private static JsonObject message(String type, Object... keyValues) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Number)
                msg.addProperty((String) keyValues[i], (Number) v);
            else if (v instanceof Boolean)
                msg.addProperty((String) keyValues[i], (Boolean) v);
            else
                msg.addProperty((String) keyValues[i], (String) v);
        }
        return msg;
    }

    private void broadcast(JsonObject msg) {
        for (Client c : clients.values()) {
            send(c, msg);
        }
    }

    private void broadcastChannel(int channel, JsonObject msg) {
        for (Client c : clients.values()) {
            if (c.channel == channel)
                send(c, msg);
        }
    }

    private void send(Client client, JsonObject msg) {
        try {
            client.out.write(gson.toJson(msg));
            client.out.write('\n');
            client.out.flush();
        } catch (IOException e) {
            // the reader thread of that client sees the closed socket
        }
    }
}
