package chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * WebSocket connection to a chat room. Every frame is JSON {"event": name, "data": fields}. The
 * connect params travel as handshake headers, each value URL-encoded in UTF-8.
 * <p>
 * A pushed event is handed to the handler's public one-argument method of the same name
 * (welcome, getMessage, ServerLastMessage...), with data converted to that method's parameter
 * type, e.g. HashMap&lt;String, Object&gt; or List&lt;HashMap&lt;String, Object&gt;&gt;. The call
 * runs on the connection's own thread, so handlers post UI work to a Handler. Events the handler
 * has no method for are dropped.
 */
public class ChatClient {
    private static final long CONNECT_TIMEOUT_MS = 5000;

    /**
     * Whole numbers stay Long, so getString gives "3" rather than "3.0".
     */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private volatile Object handler;
    private volatile WebSocketClient socket;

    public void client(Object handler) {
        this.handler = handler;
    }

    /**
     * Blocks until the connection is open, fails or times out (5 s), so call it off the UI
     * thread. Failures are only printed; connected() tells the result.
     */
    public void connect(String url, Map<String, ?> params) {
        Map<String, String> headers = new HashMap<String, String>();
        try {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                headers.put(entry.getKey(), URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            WebSocketClient client = new WebSocketClient(new URI(url), headers) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                }

                @Override
                public void onMessage(String text) {
                    dispatch(text);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            };
            socket = client;
            if (!client.connectBlocking(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean connected() {
        WebSocketClient client = socket;
        return client != null && client.isOpen();
    }

    public void close() {
        WebSocketClient client = socket;
        if (client != null) {
            client.close();
        }
    }

    /**
     * Queues one frame and returns at once: the library's own thread writes it, so this is safe
     * on the UI thread. Nothing is sent while the connection is not open.
     */
    void send(String event, Map<String, Object> data) {
        WebSocketClient client = socket;
        if (client == null || !client.isOpen()) {
            return;
        }
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        frame.add("data", GSON.toJsonTree(data));
        try {
            client.send(frame.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dispatch(String text) {
        Object target = handler;
        if (target == null) {
            return;
        }
        try {
            JsonObject frame = GSON.fromJson(text, JsonObject.class);
            String event = frame.get("event").getAsString();
            JsonElement data = frame.get("data");
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(event) && method.getParameterTypes().length == 1) {
                    Object arg = GSON.fromJson(data, method.getGenericParameterTypes()[0]);
                    method.invoke(target, arg);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
