/*
 * Acts as a scripted voice-channel member for tests. connect sends a JSON login line over TCP and
 * starts two threads. The control thread feeds each received line to handle, which fills the
 * session, name, channel and talk-state maps. The voice thread decodes UDP packets into per-user
 * sample lists and counts them. startTalking and stopTalking bracket a talk thread that encodes a
 * sine tone and sends it by UDP to the server's udpPort. The query methods read those maps, so
 * their answers lag the server by however long the messages take to arrive.
 */
package voice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldelor.jni.Native;
import com.taldelor.service.BitStream;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Another member of a voice channel, for tests: it speaks the voice server's protocol (see
 * stubserver.voice.VoiceServer), talks by sending a tone through the codec, and keeps the
 * members, their talk states and the voice it receives from each.
 */
public class VoicePeer {

    private final String name;
    private final String host;
    private final int port;
    private final int udpPort;
    private final String appKey;

    private Socket socket;
    private Writer out;
    private DatagramSocket udp;
    /**
     * Stays -1 until a serverSync message arrives. connect polls it, and seesMember uses it to
     * look up this peer's own channel; volatile because the control thread writes it.
     */
    private volatile int session = -1;
    private Thread talkThread;

    /**
     * Session id to user name, filled from userState messages; names are never removed, so they
     * still resolve talk states and voice after the user leaves.
     */
    private final Map<Integer, String> names = new ConcurrentHashMap<Integer, String>();
    /**
     * Session id to channel; userRemove drops the entry, which is what makes seesMember answer
     * false for a departed user.
     */
    private final Map<Integer, Integer> channels = new ConcurrentHashMap<Integer, Integer>();
    private final Map<String, Integer> talkStates = new ConcurrentHashMap<String, Integer>();
    private final Map<String, List<Float>> voice = new ConcurrentHashMap<String, List<Float>>();
    private final Map<String, Integer> packets = new ConcurrentHashMap<String, Integer>();
    private final Map<String, Boolean> ends = new ConcurrentHashMap<String, Boolean>();

    public VoicePeer(String name, String host, int port, int udpPort, String appKey) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.udpPort = udpPort;
        this.appKey = appKey;
    }

    /**
     * Logs in and joins channel; returns once the server has synced this peer.
     */
    public void connect(int channel) throws Exception {
        socket = new Socket(host, port);
        out = new OutputStreamWriter(socket.getOutputStream(), "utf-8");
        udp = new DatagramSocket();
        // The app key travels as a JSON string inside the password field, and udpPort tells the
        // server where to send this peer's voice.
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
        JsonObject password = new JsonObject();
        password.addProperty("appKey", appKey);
        JsonObject login = new JsonObject();
        login.addProperty("type", "login");
        login.addProperty("username", name);
        login.addProperty("password", password.toString());
        login.addProperty("channel", channel);
        login.addProperty("udpPort", udp.getLocalPort());
        send(login);
        new Thread("peer-control") {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        handle(JsonParser.parseString(line).getAsJsonObject());
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        }.start();
        new Thread("peer-voice") {
            @Override
            public void run() {
                receive();
            }
        }.start();
        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for the control thread to record the serverSync session.
        while (session < 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        if (session < 0)
            throw new IllegalStateException(name + " was not logged in");
    }

    public void close() throws Exception {
        // Stops talking before the sockets close, so the end-flagged packet and the passive talk
        // state still go out.
        stopTalking();
        socket.close();
        udp.close();
    }

    /**
     * Whether the user is in the same channel as this peer.
     */
    public boolean seesMember(String user) {
        // Null until a userState for this peer's own session has been handled. In that case no
        // user matches, even one with no channel.
        Integer mine = channels.get(session);
        for (Map.Entry<Integer, String> e : names.entrySet()) {
            if (e.getValue().equals(user) && mine != null && mine.equals(channels.get(e.getKey())))
                return true;
        }
        return false;
    }

    public int talkState(String user) {
        Integer state = talkStates.get(user);
        return state == null ? 0 : state;
    }

    public int packetsFrom(String user) {
        Integer n = packets.get(user);
        return n == null ? 0 : n;
    }

    public boolean endReceivedFrom(String user) {
        return ends.containsKey(user);
    }

    public float[] voiceFrom(String user) {
        List<Float> samples = voice.get(user);
        if (samples == null)
            return new float[0];
        // Copies under the list's lock because the voice thread appends to the same list.
        synchronized (samples) {
            float[] pcm = new float[samples.size()];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = samples.get(i);
            }
            return pcm;
        }
    }

    /**
     * Talks a tone of the given frequency, one 40 ms packet at a time, until stopTalking.
     */
    public void startTalking(final double frequency) throws Exception {
        send(message("talkState", "state", 1));
        talkThread = new Thread("peer-talk") {
            @Override
            public void run() {
                // With the shown codec, bitrate 16000 over 320 samples at 8 kHz gives
                // 16000*320/(8*8000) = 80 bytes, which exactly fills frame.
                long encoder = Native.ailiaoEncoderCreate(8000, 1, 2048);
                Native.ailiaoEncoderCtl(encoder, 4002, 16000);
                short[] pcm = new short[320];
                byte[] frame = new byte[80];
                int seq = 0;
                long next = System.currentTimeMillis();
                boolean last = false;
                while (!last) {
                    // The interrupt flag is read before encoding, so after stopTalking one more
                    // tone packet is built and sent with the end flag, and only then does the loop
                    // exit.
                    last = isInterrupted();
                    for (int i = 0; i < pcm.length; i++) {
                        // Each seq step stands for 80 samples, and seq grows by 4 per 320-sample
                        // packet, so the tone's phase continues across packets; e.g. the packet
                        // with seq 4 starts at sample 320.
                        pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * frequency * (seq * 80 + i) / 8000));
                    }
                    int len = Native.ailiaoEncode(encoder, pcm, pcm.length, frame, frame.length);
                    byte[] packet = new byte[128];
                    BitStream bs = new BitStream(packet);
                    packet[0] = (byte) (4 << 5);
                    bs.readByte();
                    bs.writeLong(seq);
                    // 0x2000 marks the last packet; receive masks the length with 0x1FFF and tests
                    // this bit.
                    bs.writeLong(last ? len | 0x2000 : len);
                    bs.writeBytes(frame);
                    try {
                        udp.send(new DatagramPacket(packet, bs.size(), new InetSocketAddress(host, udpPort)));
                    } catch (Exception e) {
                        return;
                    }
                    seq += 4;
                    // Deadlines advance by a fixed 40 ms from the start time, so sleeping never
                    // drifts; when the thread runs late, wait is not positive and the next packet
                    // goes out at once.
                    next += 40;
                    long wait = next - System.currentTimeMillis();
                    if (wait > 0 && !last) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            // Sleep clears the interrupt flag when it throws, so it is set again
                            // for the next loop to see as last.
                            interrupt();
                        }
                    }
                }
                Native.ailiaoEncoderDestroy(encoder);
            }
        };
        talkThread.start();
    }

    /**
     * Sends the last packet, with the end flag, then the passive talk state.
     */
    public void stopTalking() throws Exception {
        if (talkThread == null)
            return;
        talkThread.interrupt();
        // Joining makes the end-flagged packet precede the state-0 message on the wire.
        talkThread.join();
        talkThread = null;
        send(message("talkState", "state", 0));
    }

    private void handle(JsonObject msg) {
        String type = msg.get("type").getAsString();
        if ("userState".equals(type)) {
            int s = msg.get("session").getAsInt();
            if (msg.has("name"))
                names.put(s, msg.get("name").getAsString());
            if (msg.has("channel"))
                channels.put(s, msg.get("channel").getAsInt());
        } else if ("userRemove".equals(type)) {
            channels.remove(msg.get("session").getAsInt());
        } else if ("serverSync".equals(type)) {
            session = msg.get("session").getAsInt();
        } else if ("talkState".equals(type)) {
            // A talkState for a session whose name has not yet arrived is dropped.
            String user = names.get(msg.get("session").getAsInt());
            if (user != null)
                talkStates.put(user, msg.get("state").getAsInt());
        }
    }

    private void receive() {
        long decoder = Native.ailiaoDecoderCreate(8000, 1);
        byte[] buffer = new byte[1024];
        float[] pcm = new float[960];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                // Resets the length each time, because every receive shrinks it to the size of the
                // previous datagram.
                packet.setLength(buffer.length);
                udp.receive(packet);
                BitStream bs = new BitStream(buffer);
                bs.readByte();
                // Reads the sender's session id; the next long is skipped, and the one after holds
                // the frame length plus the end flag.
                String user = names.get((int) bs.readLong());
                bs.readLong();
                long header = bs.readLong();
                int len = (int) (header & 0x1FFF);
                byte[] frame = bs.readBytes(len);
                // The frame is read before this check; voice from a session with no known name is
                // dropped.
                if (user == null)
                    continue;
                int n = Native.ailiaoDecodeFloat(decoder, frame, len, pcm, pcm.length, 0);
                List<Float> samples = voice.get(user);
                if (samples == null) {
                    samples = new ArrayList<Float>();
                    voice.put(user, samples);
                }
                synchronized (samples) {
                    for (int i = 0; i < n; i++) {
                        samples.add(pcm[i]);
                    }
                }
                // Only this thread writes packets and voice, so this read-then-put and the list
                // creation above do not race.
                packets.put(user, packetsFrom(user) + 1);
                if ((header & 0x2000) != 0)
                    ends.put(user, true);
            }
        } catch (Exception e) {
            // closed
        }
    }

    private static JsonObject message(String type, String key, int value) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        msg.addProperty(key, value);
        return msg;
    }

    /**
     * Synchronized so that each message goes out as one whole line, even when callers on different
     * threads send at once.
     */
    private synchronized void send(JsonObject msg) throws Exception {
        out.write(msg.toString());
        out.write('\n');
        out.flush();
    }
}
