/*
 * Runs the app's voice channel manager against a local voice server and API server, with one
 * VoicePeer as the other room member. setUp builds the voice service by hand and points the app's
 * bindService at its binder, because Robolectric starts no services. pump() and waitFor() are what
 * move the test forward: they idle the main looper and deliver every intent the app passed to
 * startService as a startCommand. Listener callbacks land as short strings in events, and audio
 * the app writes to an AudioTrack is gathered in played. Frequencies at both ends are checked with
 * a Goertzel scan over 8 kHz samples.
 */
package voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPI;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.service.AiLiaoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.voice.VoiceApiServer;
import stubserver.voice.VoiceServer;

/**
 * A room's voice channel, used as the chat and class rooms use it: join through the room code,
 * see the other member, push to talk with the microphone, hear the other member.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceChannelTest {

    private static final String APP_KEY = "YOUR_TALDELOR_APP_KEY";
    private static final int SERVER_ID = 7;
    private static final int ROOM_ID = 70;
    /**
     * Upper bound for each waitFor; network and audio threads run for real, so conditions can take
     * seconds.
     */
    private static final long TIMEOUT_MS = 10000;

    private Application app;
    private VoiceServer voiceServer;
    private VoiceApiServer apiServer;
    private VoicePeer peer;
    private ServiceController<AiLiaoService> service;
    private int startId;

    /**
     * A copy-on-write list lets waitFor read events while voice callbacks append to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Raw bytes handed to every AudioTrack write; guarded by its own lock because the speaker
     * listener appends while the test reads.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    private final VoiChannelAPIListener listener = new VoiChannelAPIListener() {
        public void onJoinChannel(boolean success) { events.add("join:" + success); }
        public void onExitChannel(boolean success) { events.add("exitChannel:" + success); }
        public void onExit(boolean success) { events.add("exit:" + success); }
        public void onGetChannelMember(String userId) { events.add("member:" + userId); }
        public void onRemoveChannelMember(String userId) { events.add("removed:" + userId); }
        public void onStartTalking(String userId) { events.add("start:" + userId); }
        public void onStopTalking(String userId) { events.add("stop:" + userId); }
        public void onSilencedStateChanged(boolean silenced, String userId) { }
        public void onMuteStateChanged(boolean muted) { }
        public void onGetUserNickname(Map<String, String> nicknames) { }
        public void notifyChannelMemberTypes(Map<String, MemberType> memberTypes) { events.add("types"); }
        public void notifyChannelTalkMode(TalkMode talkMode) { events.add("mode:" + talkMode); }
        public void onChannelRemoved() { }
        public void onError(ErrorType errorType) { events.add("error:" + errorType); }
    };

    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        voiceServer = new VoiceServer();
        // The voice server starts first because the API server is built around it.
        voiceServer.start();
        apiServer = new VoiceApiServer(voiceServer, APP_KEY, app.getPackageName());
        apiServer.start();

        // Otherwise voice init installs the crash reporter, which ends the process on any
        // uncaught exception.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("acra.enable", false).commit();

        // Robolectric runs no services: the voice service is built here, its binder answers the
        // app's bindService, and the app's startService intents are handed on in pump().
        service = Robolectric.buildService(AiLiaoService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, AiLiaoService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AiLiaoService.class), binder);

        // The API host is set before init so the manager's first request goes to the local API
        // server.
        VoiChannelAPI.getInstance().setHostAndPort("127.0.0.1", apiServer.getPort());
        VoiceChannelManager.getInstance().init(app);
        // Robolectric lists the bindService intent among the started services; it is a binding,
        // not a start.
        shadowOf(app).clearStartedServices();
        VoiceChannelManager.getInstance().addListener(listener);
        ShadowAudioTrack.addAudioDataListener(speaker);
        pump();
    }

    @After
    public void tearDown() throws Exception {
        // Listeners are removed before exit so callbacks from leaving the channel are not
        // recorded.
        VoiceChannelManager.getInstance().removeAllListeners();
        VoiceChannelManager.getInstance().exit();
        // exit may start service intents; pump delivers them before the service is destroyed.
        pump();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
        service.destroy();
        if (peer != null)
            peer.close();
        apiServer.stop();
        // The servers stop last, after everything that talks to them is closed.
        voiceServer.stop();
    }

    @Test
    public void talkAndListenInRoomChannel() throws Exception {
        peer = new VoicePeer("peer1", voiceServer.getHost(), voiceServer.getPort(), voiceServer.getUdpPort(), APP_KEY);
        peer.connect(voiceServer.openChannel(APP_KEY, SERVER_ID));

        // As the rooms join: login info, the room's Base64 code, then unmute.
        VoiceChannelManager.getInstance().setLoginInfo(new LoginInfo("u100", "小明"));
        VoiceChannelManager.getInstance().joinChannel(VoiceApiServer.roomCode(SERVER_ID, ROOM_ID));
        // restore() unmutes, as the rooms do after joining; without it there is no talking.
        VoiceChannelManager.getInstance().restore();

        waitFor("joined", () -> events.contains("join:true"));
        waitFor("the other member", () -> events.contains("member:peer1"));
        waitFor("the peer sees the app", () -> peer.seesMember("u100"));
        waitFor("talk mode", () -> events.contains("mode:Freedom"));

        // Push to talk: the microphone gives a 250 Hz tone and the peer hears it.
        ShadowAudioRecord.setSource(new ToneSource(250));
        VoiceChannelManager.getInstance().startTalking();
        waitFor("own talk start", () -> events.contains("start:u100"));
        waitFor("the peer told of it", () -> peer.talkState("u100") == 1);
        waitFor("voice at the peer", () -> peer.packetsFrom("u100") >= 10);
        // Delta 25 Hz: the peer's decoded voice must peak between 225 and 275 Hz; the scan's 10 Hz
        // steps put an exact tone at 250.
        assertEquals(250, dominantFrequency(peer.voiceFrom("u100")), 25);

        VoiceChannelManager.getInstance().stopTalking();
        waitFor("own talk stop", () -> events.contains("stop:u100"));
        waitFor("last packet", () -> peer.endReceivedFrom("u100"));
        waitFor("the peer told of the stop", () -> peer.talkState("u100") == 0);
        // After the end packet the packet count is frozen; 300 ms later, with the looper and
        // intents pumped again, no further packet may have arrived.
        int packets = peer.packetsFrom("u100");
        Thread.sleep(300);
        pump();
        assertEquals("voice after talking stopped", packets, peer.packetsFrom("u100"));

        // The other member talks: the app reports it and plays the tone.
        peer.startTalking(400);
        waitFor("peer talk start", () -> events.contains("start:peer1"));
        // 4000 samples are 8000 bytes of 16-bit PCM written to the speaker.
        waitFor("playback", () -> playedSamples() >= 4000);
        peer.stopTalking();
        waitFor("peer talk stop", () -> events.contains("stop:peer1"));
        assertEquals(400, dominantFrequency(playedPcm()), 25);
        // Checked over the whole run, so an error callback at any step fails the test.
        assertTrue("no voice errors: " + events, !events.toString().contains("error:"));
    }

    /**
     * Runs the main looper and hands the app's started service intents to the service, until
     * condition holds.
     */
    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline; the looper is idled each round and the 10 ms sleep gives background
        // threads time between checks.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            pump();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what + "; events " + events);
            Thread.sleep(10);
        }
    }

    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Each delivered intent gets the next start id, 1, 2, 3…, and the looper is idled
            // again because handling one intent can post work or start another service.
            service.withIntent(started).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int playedSamples() {
        synchronized (played) {
            // Two bytes per 16-bit sample.
            return played.size() / 2;
        }
    }

    private float[] playedPcm() {
        byte[] bytes;
        synchronized (played) {
            bytes = played.toByteArray();
        }
        float[] pcm = new float[bytes.length / 2];
        for (int i = 0; i < pcm.length; i++) {
            // Little-endian 16-bit: the low byte is masked to 0..255 and the high byte keeps its
            // sign; e.g. bytes 0x00, 0x80 give -32768, which scales to -1.0.
            pcm[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8)) / 32768f;
        }
        return pcm;
    }

    /**
     * The frequency, in steps of 10 Hz from 100 to 1000 Hz, with the most power (Goertzel).
     */
    private static int dominantFrequency(float[] pcm) {
        int best = 0;
        double bestPower = -1;
        for (int f = 100; f <= 1000; f += 10) {
            // Goertzel recurrence for bin f at 8 kHz: coeff = 2·cos(2πf/8000); for f = 250 that is
            // 2·cos(π/16) ≈ 1.9616.
            double coeff = 2 * Math.cos(2 * Math.PI * f / 8000);
            double s1 = 0, s2 = 0;
            for (float x : pcm) {
                double s = x + coeff * s1 - s2;
                s2 = s1;
                s1 = s;
            }
            // Squared magnitude at f from the last two states; 91 frequencies are tried and the
            // first with the strictly highest power wins.
            double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
            if (power > bestPower) {
                bestPower = power;
                best = f;
            }
        }
        return best;
    }
}
