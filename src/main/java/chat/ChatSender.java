package chat;

import java.util.HashMap;

/**
 * What a room member sends to the chat server. The server answers with getMessage,
 * ServerStartVoice and ServerEndVoice to the whole room, the sender included. A null client
 * sends nothing; each call only queues a frame, so it may run on the UI thread.
 */
public class ChatSender {

    public static void sendText(ChatClient client, String text, String nickname, String userId, String avatar) {
        if (client == null) {
            return;
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("content", text);
        data.put("nickname", nickname);
        data.put("userid", userId);
        data.put("avatar", avatar);
        client.send("ClientSendMessage", data);
    }

    public static void notifyStartTalking(ChatClient client, String userId, String nickname) {
        if (client == null) {
            return;
        }
        client.send("ClientStartVoice", speaker(userId, nickname));
    }

    public static void notifyStopTalking(ChatClient client, String userId, String nickname) {
        if (client == null) {
            return;
        }
        client.send("ClientEndVoice", speaker(userId, nickname));
    }

    private static HashMap<String, Object> speaker(String userId, String nickname) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("userid", userId);
        data.put("nickname", nickname);
        return data;
    }
}
