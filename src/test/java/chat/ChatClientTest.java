/*
 * Each test starts a fresh ChatServer, joins members through join, and waits on the Handler queues
 * for the events the server pushes. Every wait polls with a five-second limit, so a missing event
 * fails the test instead of hanging it. The raw maps are read back through WelcomeMessage,
 * ChatMessage and VoiceSpeaker, so the tests check both what the server relays and how those
 * classes read it. Every client made is recorded, and tearDown closes them all before stopping the
 * server.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.chat.ChatServer;

/**
 * Two members in one room of the chat server stand-in, each through its own ChatClient, as the
 * chat room and class room connect them.
 */
public class ChatClientTest {

    private ChatServer server;
    private final List<ChatClient> clients = new ArrayList<ChatClient>();

    /**
     * Handler with the room's event methods; each event lands in a queue named after it. The
     * chat room and class circle tests hear a room's other member through it too.
     */
    public static class Handler {
        /**
         * Blocking queues let the test thread wait for an event with a timeout, whichever thread
         * the handler methods run on.
         */
        public final BlockingQueue<HashMap<String, Object>> messages = new LinkedBlockingQueue<HashMap<String, Object>>();
        public final BlockingQueue<HashMap<String, Object>> welcomes = new LinkedBlockingQueue<HashMap<String, Object>>();
        public final BlockingQueue<HashMap<String, Object>> starts = new LinkedBlockingQueue<HashMap<String, Object>>();
        public final BlockingQueue<HashMap<String, Object>> ends = new LinkedBlockingQueue<HashMap<String, Object>>();
        public final BlockingQueue<HashMap<String, Object>> bans = new LinkedBlockingQueue<HashMap<String, Object>>();
        /**
         * This queue gets the whole list at once, so one poll yields all earlier messages of the
         * room.
         */
        public final BlockingQueue<List<HashMap<String, Object>>> lastMessages = new LinkedBlockingQueue<List<HashMap<String, Object>>>();

        public void getMessage(HashMap<String, Object> message) {
            messages.add(message);
        }

        public void welcome(HashMap<String, Object> message) {
            welcomes.add(message);
        }

        public void ServerStartVoice(HashMap<String, Object> message) {
            starts.add(message);
        }

        public void ServerEndVoice(HashMap<String, Object> message) {
            ends.add(message);
        }

        public void ServerBanMessage(HashMap<String, Object> message) {
            bans.add(message);
        }

        public void ServerLastMessage(List<HashMap<String, Object>> list) {
            lastMessages.add(list);
        }
    }

    @Before
    public void setUp() {
        // A new server per test keeps rooms and their messages from carrying over between tests.
        server = new ChatServer(0);
        server.start();
    }

    @After
    public void tearDown() {
        // Clients are closed before the server stops; a client a test has already closed, as
        // bobClient is, is closed here again.
        for (ChatClient client : clients) {
            client.close();
        }
        server.stop();
    }

    private ChatClient join(String room, Handler handler, String userId, String nickname) {
        ChatClient client = new ChatClient();
        // Recorded before connecting, so tearDown still closes the client if the connected
        // assertion below fails.
        clients.add(client);
        // The handler is registered before connect so the welcome and last messages sent on
        // joining reach it.
        client.client(handler);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", userId);
        params.put("nickname", nickname);
        params.put("avatar", "http://m.app.example/a/" + userId + ".png");
        params.put("user_type", 1);
        params.put("isreconnect", false);
        client.connect(server.roomUrl(room), params);
        assertTrue(client.connected());
        return client;
    }

    /**
     * Waits for the welcome of the given user, skipping earlier ones.
     */
    private static WelcomeMessage welcomeOf(Handler handler, String userId) throws InterruptedException {
        while (true) {
            // poll gives null after five seconds without a welcome, which fails the assertion;
            // welcomes for other users, such as earlier joiners, are skipped.
            HashMap<String, Object> map = handler.welcomes.poll(5, TimeUnit.SECONDS);
            assertTrue("no welcome for " + userId, map != null);
            WelcomeMessage welcome = new WelcomeMessage(map);
            if (userId.equals(welcome.getUserId())) {
                return welcome;
            }
        }
    }

    @Test
    public void textReachesTheOtherMember() throws Exception {
        Handler alice = new Handler();
        Handler bob = new Handler();
        ChatClient aliceClient = join("room_1", alice, "101", "小明");
        join("room_1", bob, "102", "小红");

        // Alice hears Bob's welcome, which counts both members online and has voice state 0, as
        // nobody is talking yet.
        WelcomeMessage welcome = welcomeOf(alice, "102");
        assertEquals("小红", welcome.getNickname());
        assertEquals(2, welcome.getOnlineCount());
        assertEquals("0", welcome.getVoiceState());

        // ChatMessage must give back exactly what was sent, including the bracketed emoticon text
        // and the avatar URL.
        ChatSender.sendText(aliceClient, "大家好[微笑]", "小明", "101", "http://m.app.example/a/101.png");
        HashMap<String, Object> map = bob.messages.poll(5, TimeUnit.SECONDS);
        assertTrue("bob got no message", map != null);
        ChatMessage message = new ChatMessage(map);
        assertEquals("大家好[微笑]", message.getContent());
        assertEquals("101", message.getUserId());
        assertEquals("小明", message.getNickname());
        assertEquals("http://m.app.example/a/101.png", message.getAvatar());
        // Only a positive time is required, as the test cannot know its exact value.
        assertTrue(message.getTime() > 0);
    }

    @Test
    public void joinerGetsTheRoomsLastMessages() throws Exception {
        Handler alice = new Handler();
        ChatClient aliceClient = join("room_2", alice, "101", "小明");
        // The room is new, so Alice's list of last messages is empty.
        assertTrue(alice.lastMessages.poll(5, TimeUnit.SECONDS).isEmpty());
        ChatSender.sendText(aliceClient, "第一条", "小明", "101", "");
        // The sender gets her own message back too; waiting for it makes sure the server has
        // handled it before Bob joins.
        assertTrue(alice.messages.poll(5, TimeUnit.SECONDS) != null);

        Handler bob = new Handler();
        join("room_2", bob, "102", "小红");
        List<HashMap<String, Object>> last = bob.lastMessages.poll(5, TimeUnit.SECONDS);
        // Bob's list holds just the one message sent before he joined.
        assertEquals(1, last.size());
        assertEquals("第一条", new ChatMessage(last.get(0)).getContent());
    }

    @Test
    public void talkingReachesTheOtherMember() throws Exception {
        Handler alice = new Handler();
        Handler bob = new Handler();
        ChatClient aliceClient = join("room_3", alice, "101", "小明");
        ChatClient bobClient = join("room_3", bob, "102", "小红");
        // Waiting for Bob's welcome makes sure both members are in the room before Alice starts
        // talking.
        welcomeOf(alice, "102");

        ChatSender.notifyStartTalking(aliceClient, "101", "小明");
        HashMap<String, Object> start = bob.starts.poll(5, TimeUnit.SECONDS);
        assertTrue("bob saw no start", start != null);
        // The start event names the speaker by id and nickname, read through VoiceSpeaker.
        assertEquals("101", new VoiceSpeaker(start).getUserId());
        assertEquals("小明", new VoiceSpeaker(start).getNickname());

        // Someone joining while Alice talks is told one member is talking.
        Handler carol = new Handler();
        join("room_3", carol, "103", "小刚");
        assertEquals("1", welcomeOf(carol, "103").getVoiceState());

        ChatSender.notifyStopTalking(aliceClient, "101", "小明");
        // The end event identifies who stopped talking by the same id.
        HashMap<String, Object> end = bob.ends.poll(5, TimeUnit.SECONDS);
        assertTrue("bob saw no end", end != null);
        assertEquals("101", new VoiceSpeaker(end).getUserId());

        // A null client sends nothing and does not throw, as the rooms call it before connecting.
        ChatSender.notifyStartTalking(null, "102", "小红");
        ChatSender.sendText(null, "x", "小红", "102", "");
        bobClient.close();
    }
}
