// Stands in for the app's backend (api.example, m.app.example, m.service.example, up.service.example...).
package stubserver.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

/**
 * The app's backend on 127.0.0.1. The app reaches it through the JVM proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=getPort()), so requests come in proxy form
 * ("GET http://api.example?action=login HTTP/1.1") for any host; they are told apart by their
 * "action" parameter (query or form body), or by path: "/report", uploads (multipart "Filedata",
 * e.g. "/uploadfile.php"), "/alipay/notify" (Alipay's payment notification), and "/media/..." and
 * "/upload/..." which serve the stored files. Plain HTTP/1.1 over a ServerSocket, since
 * com.sun.net.httpserver turns away proxy-form requests with an empty path.
 *
 * Replies are the app's envelope {code, errormsg, action, params:{offsetid}, info}. State lives in
 * memory (Store), starts from Seed, and changes with each call; see Actions for the rules.
 */
public class BackendServer {

    private final ServerSocket serverSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stub");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private volatile boolean running;

    final Store store = new Store();
    private final Actions actions = new Actions(this, store);
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int nextUpload = 1;
    private String lastOrder;

    private ChatPush chat;
    private IntFunction<String> voiceRoomCode = room -> Base64.getEncoder().encodeToString(
            ("{\"serverId\":" + room + ",\"roomId\":" + room + "}").getBytes(StandardCharsets.UTF_8));
    private BiConsumer<String, String> push;

    /** Binds 127.0.0.1:port (0 = any free port) and seeds the state; start() begins serving. */
    public BackendServer(int port) {
        try {
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Seed.seed(this, store);
    }

    public void start() {
        running = true;
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    final Socket socket = serverSocket.accept();
                    sockets.add(socket);
                    pool.execute(() -> serve(socket));
                } catch (IOException e) {
                    if (running) {
                        log("accept failed: " + e);
                    }
                }
            }
        }, "backend-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on 127.0.0.1:" + getPort());
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        pool.shutdownNow();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Where chat_url values come from and where bans, kicks, notices, class changes... are pushed. */
    public synchronized void setChat(ChatPush chat) {
        this.chat = chat;
    }

    /** Turns a voice room number into the room_id / chat_room_id code the app hands to the voice channel. */
    public synchronized void setVoiceRoomCode(IntFunction<String> voiceRoomCode) {
        this.voiceRoomCode = voiceRoomCode;
    }

    /** Receives each push (user id, PushData JSON {type, id, chat_room_id}): practice invitations, private messages. */
    public synchronized void setPush(BiConsumer<String, String> push) {
        this.push = push;
    }

    /** The last auth code issued to a mobile number (there is no SMS), or null. */
    public synchronized String lastAuthCode(String mobile) {
        Store.AuthCode code = store.authCodes.get(mobile);
        return code == null ? null : code.code;
    }

    /** The out_trade_no of the last order made (course, VIP or practice time), or null. */
    public synchronized String lastOrderId() {
        return lastOrder;
    }

    /** The latest release the update check offers: its version code and name, its address and notes. */
    public synchronized void setRelease(int versionCode, String versionName, String url, String notes) {
        store.lastVersion = versionCode;
        store.lastVersionName = versionName;
        store.appUrl = url;
        store.updateContent = notes;
    }

    /** Plays Alipay's paid notification for an order; false when there is no such unpaid order. */
    public synchronized boolean markPaid(String outTradeNo) {
        Store.Order order = store.orders.get(outTradeNo);
        return order != null && actions.paid(order);
    }

    /**
     * Lets a course's lesson, while it is in lesson time, end the given seconds from now (its time
     * runs out sooner); false when no lesson of the course is in lesson time.
     */
    public synchronized boolean endLessonIn(int courseId, int seconds) {
        Store.Course course = store.courses.get(courseId);
        if (course == null || actions.status(course) == 0) {
            return false;
        }
        actions.lesson(course).endAt = Store.now() + seconds;
        return true;
    }

    // ---- used by Actions and Seed (called with the lock held) ----

    void log(String message) {
        System.out.println("[backend] " + message);
    }

    String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /** Stores bytes served at /media/name and returns their URL. */
    String media(String name, byte[] bytes) {
        files.put("/media/" + name, bytes);
        return url("/media/" + name);
    }

    String voiceCode(int room) {
        return voiceRoomCode.apply(room);
    }

    String chatUrl(String room) {
        return chat == null ? "" : chat.roomUrl(room);
    }

    void broadcast(String room, String event, Map<String, Object> fields) {
        if (chat != null) {
            chat.broadcast(room, event, fields);
        }
    }

    void push(Store.User to, Map<String, Object> data) {
        log("push to " + to.uid() + ": " + gson.toJson(data));
        if (push != null) {
            push.accept(to.uid(), gson.toJson(data));
        }
    }

    void orderMade(String no) {
        lastOrder = no;
    }

    // ---- HTTP ----

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (running) {
                String line = readLine(in);
                if (line == null) {
                    break;
                }
                if (line.isEmpty()) {
                    continue;
                }
                String[] request = line.split(" ");
                if (request.length < 2) {
                    break;
                }
                Map<String, String> headers = new HashMap<String, String>();
                String h;
                while ((h = readLine(in)) != null && !h.isEmpty()) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                    }
                }
                byte[] body = readBody(in, headers);
                Reply reply;
                try {
                    reply = handle(request[0], request[1], headers, body);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = json(envelope(500, "服务器错误", "", null, 0));
                }
                boolean close = "close".equalsIgnoreCase(headers.get("connection"))
                        || (request.length > 2 && request[2].equals("HTTP/1.0")
                        && !"keep-alive".equalsIgnoreCase(headers.get("connection")));
                String head = "HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Not Found") + "\r\n"
                        + "Content-Type: " + reply.type + "\r\n"
                        + "Content-Length: " + reply.body.length + "\r\n"
                        + (close ? "Connection: close\r\n" : "") + "\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                if (!request[0].equals("HEAD")) {
                    out.write(reply.body);
                }
                out.flush();
                if (close) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    break;
                }
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    String trailer;
                    while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                        // trailers are ignored
                    }
                    break;
                }
                body.write(in.readNBytes(n));
                readLine(in);
            }
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                into.put(k, v);
            }
        }
    }

    /** A part of a multipart body: its field name, file name (or null) and bytes. */
    private static final class Part {
        String name;
        String filename;
        byte[] data;
    }

    private static List<Part> parseMultipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<Part>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + 9).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;     // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
                    part.name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                }
            }
            int dataEnd = next - 2;     // CRLF before the next delimiter
            part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(name + "=")) {
                String v = piece.substring(name.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Reply handle(String method, String target, Map<String, String> headers, byte[] body) {
        // proxy form: http://host[:port][/path][?query]
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int hostStart = target.indexOf("://") + 3;
            int pathStart = hostStart;
            while (pathStart < target.length() && target.charAt(pathStart) != '/' && target.charAt(pathStart) != '?') {
                pathStart++;
            }
            target = target.substring(pathStart);
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        if (path.isEmpty()) {
            path = "/";
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseQuery(q < 0 ? "" : target.substring(q + 1), params);

        if (method.equals("GET") || method.equals("HEAD")) {
            byte[] file;
            synchronized (this) {
                file = files.get(path);
            }
            if (file != null) {
                Reply reply = new Reply();
                reply.type = contentType(path);
                reply.body = file;
                return reply;
            }
            if (path.startsWith("/media/") || path.startsWith("/upload/")) {
                Reply reply = new Reply();
                reply.status = 404;
                reply.type = "text/plain";
                reply.body = "not found".getBytes(StandardCharsets.UTF_8);
                return reply;
            }
        }

        String contentType = headers.containsKey("content-type") ? headers.get("content-type") : "";
        if (contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            Part file = null;
            for (Part part : parseMultipart(body, contentType)) {
                if (part.filename != null || "Filedata".equals(part.name)) {
                    file = part;
                } else if (part.name != null) {
                    params.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                }
            }
            return json(upload(file));
        }
        if (body.length > 0) {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        }
        // Orders are marked paid from the posted out_trade_no and trade_status alone, and the
        // plain "success" reply is sent whatever the outcome; no sign parameter is checked,
        // whereas Alipay's asynchronous notification protocol has the receiving server verify the
        // notification's signature before acting on it.
        if (path.endsWith("/alipay/notify")) {
            synchronized (this) {
                Store.Order order = store.orders.get(params.get("out_trade_no"));
                String status = params.get("trade_status");
                if (order != null && ("TRADE_SUCCESS".equals(status) || "TRADE_FINISHED".equals(status))) {
                    actions.paid(order);
                }
            }
            Reply reply = new Reply();
            reply.type = "text/plain";
            reply.body = "success".getBytes(StandardCharsets.UTF_8);
            return reply;
        }
        String action = path.endsWith("/report") ? "report" : params.get("action");
        return json(call(action == null ? "" : action, params));
    }

    private Map<String, Object> upload(Part file) {
        if (file == null || file.data.length == 0) {
            return envelope(400, "上传文件为空", "", null, 0);
        }
        String ext = "bin";
        if (file.filename != null && file.filename.lastIndexOf('.') >= 0) {
            ext = file.filename.substring(file.filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        }
        String path;
        synchronized (this) {
            path = "/upload/" + (nextUpload++) + "." + ext;
            files.put(path, file.data);
        }
        log("stored " + file.data.length + " bytes at " + path);
        return envelope(200, "上传成功", "", Actions.o("url", url(path)), 0);
    }

    private synchronized Map<String, Object> call(String action, Map<String, String> params) {
        Actions.Handler handler = actions.handlers.get(action);
        if (handler == null) {
            return envelope(404, "未知的请求", action, null, 0);
        }
        String token = params.containsKey("SY_token") ? params.get("SY_token") : "";
        Store.User user = store.tokens.get(token);
        if (user == null && store.oldTokens.containsKey(token)) {
            // a later login of this account replaced the session; unbinding push after logout still goes through
            if (!(action.equals("setcid") && (params.get("igetcid") == null || params.get("igetcid").isEmpty()))) {
                return envelope(10, "您的账号已在其他地方登录，请重新登录", action, null, 0);
            }
        }
        Actions.Req req = new Actions.Req(action, params, user);
        try {
            Object info = handler.handle(req);
            return envelope(200, "", action, info, req.offsetId);
        } catch (Actions.Fail fail) {
            return envelope(fail.code, fail.getMessage(), action, null, 0);
        }
    }

    private static Map<String, Object> envelope(int code, String message, String action, Object info, int offsetId) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", code);
        m.put("errormsg", message);
        m.put("action", action);
        m.put("params", Actions.o("offsetid", offsetId));
        if (info != null) {
            m.put("info", info);
        }
        return m;
    }

    private Reply json(Map<String, Object> envelope) {
        Reply reply = new Reply();
        reply.body = gson.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private static String contentType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".png")) {
            return "image/png";
        } else if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (p.endsWith(".wav")) {
            return "audio/wav";
        } else if (p.endsWith(".amr")) {
            return "audio/amr";
        } else if (p.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (p.endsWith(".mp4")) {
            return "video/mp4";
        } else if (p.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }
}
