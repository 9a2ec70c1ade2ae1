// Stands in for the voice SDK's web API (respApi): room tokens and nicknames, over HTTP on 127.0.0.1.
package stubserver.voice;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The app reaches it through VoiChannelAPI.setHostAndPort("127.0.0.1", getPort()). Requests are
 * form POSTs to /respApi with action, appKey, packageName and platform; replies are JSON with
 * "code": 200 on success, 500 for a request it cannot serve, 1003 for a channel id that is not a
 * number, 2001 for an unknown appKey, 3001 for a missing userId, 4001 for a packageName that is
 * not the app's.
 * <ul>
 * <li>createToken {channelId}: {token: {channelId, name (voice host), flags (TCP port),
 * quality (UDP port), parentId (voice channel)}}; one voice channel per app and channelId.</li>
 * <li>setUserInfo {userId, nickname}: stores the nickname.</li>
 * <li>getUserInfo {userId, userIds (comma separated)}: {users: {id: nickname}} for the ids it
 * knows.</li>
 * </ul>
 */
public class VoiceApiServer {

    private final VoiceServer voiceServer;
    private final String appKey;
    private final String packageName;
    private final Map<String, String> nicknames = new HashMap<String, String>();
    private HttpServer server;

    /**
     * Serves one app, known by its key and package name, with rooms on voiceServer.
     */
    public VoiceApiServer(VoiceServer voiceServer, String appKey, String packageName) {
        this.voiceServer = voiceServer;
        this.appKey = appKey;
        this.packageName = packageName;
    }

    /**
     * The Base64 room code (room_id) VoiChannelAPI.joinChannel decodes: serverId is the channel
     * id tokens are asked for, roomId travels to the voice server in the login.
     */
    public static String roomCode(int serverId, int roomId) {
        String json = "{\"serverId\":" + serverId + ",\"roomId\":" + roomId + "}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/respApi", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JsonObject reply;
                try {
                    reply = answer(readForm(exchange));
                } catch (Exception e) {
                    reply = code(500);
                }
                byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized JsonObject answer(Map<String, String> form) {
        if (!appKey.equals(form.get("appKey")))
            return code(2001);
        if (!packageName.equals(form.get("packageName")))
            return code(4001);
        String action = form.get("action");
        if ("createToken".equals(action)) {
            int channelId;
            try {
                channelId = Integer.parseInt(form.get("channelId"));
            } catch (NumberFormatException e) {
                return code(1003);
            }
            JsonObject token = new JsonObject();
            token.addProperty("channelId", channelId);
            token.addProperty("name", voiceServer.getHost());
            token.addProperty("flags", voiceServer.getPort());
            token.addProperty("quality", voiceServer.getUdpPort());
            token.addProperty("parentId", voiceServer.openChannel(appKey, channelId));
            JsonObject reply = code(200);
            reply.add("token", token);
            return reply;
        }
        String userId = form.get("userId");
        if (userId == null || userId.isEmpty())
            return code(3001);
        if ("setUserInfo".equals(action)) {
            nicknames.put(userId, form.get("nickname"));
            return code(200);
        }
        if ("getUserInfo".equals(action)) {
            JsonObject users = new JsonObject();
            for (String id : form.get("userIds").split(",")) {
                if (nicknames.containsKey(id))
                    users.addProperty(id, nicknames.get(id));
            }
            JsonObject reply = code(200);
            reply.add("users", users);
            return reply;
        }
        return code(500);
    }

    private static JsonObject code(int code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        return reply;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : buf.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
