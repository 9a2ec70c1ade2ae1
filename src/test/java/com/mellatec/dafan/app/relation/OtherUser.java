package com.mellatec.dafan.app.relation;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Another seed user on their own phone: calls the backend stand-in over HTTP with their own
 * session, through the proxy setting Host.start() made. Never the user the app is logged in as (a
 * login here ends that user's other session).
 */
final class OtherUser {

    final String userId;
    final String nickname;
    final String avatar;
    private final String token;

    private OtherUser(JsonObject info, String token) {
        this.userId = info.get("userid").getAsString();
        this.nickname = info.get("nickname").getAsString();
        this.avatar = info.get("avatar").getAsString();
        this.token = token;
    }

    static OtherUser login(String mobile) throws Exception {
        JsonObject reply = call("", "login", "mobileno", mobile, "password", "123456");
        JsonObject info = reply.getAsJsonObject("info");
        return new OtherUser(info, info.get("SY_token").getAsString());
    }

    /**
     * One action of the app's API as this user; returns the whole reply after checking code 200.
     */
    JsonObject act(String action, String... params) throws Exception {
        JsonObject reply = call(token, action, params);
        assertEquals(reply.toString(), 200, reply.get("code").getAsInt());
        return reply;
    }

    private static JsonObject call(String token, String action, String... params) throws Exception {
        StringBuilder query = new StringBuilder("action=").append(action).append("&SY_token=").append(token);
        for (int i = 0; i + 1 < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://m.service.example/?" + query).openConnection();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        in.close();
        return JsonParser.parseString(new String(body.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
