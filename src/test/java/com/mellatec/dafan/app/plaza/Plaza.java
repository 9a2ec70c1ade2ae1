package com.mellatec.dafan.app.plaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellatec.common.imagepicker.CropImageActivity;
import com.mellatec.dafan.DafanActivity;
import com.mellatec.dafan.DafanApplication;
import com.mellatec.dafan.Host;
import com.mellatec.dafan.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import account.AccountManager;
import voice.VoicePeer;

/**
 * What the plaza tests share: the app opened from its launcher, the screens it starts, and the
 * other user, who calls the backend as the app does (HTTP through the proxy, with his own
 * session) and joins voice rooms with a VoicePeer. The 练习广场 tab's views are used as they are:
 * the home screen's pager keeps all four pages alive, and Robolectric's TabHost wires no clicks to
 * its indicators.
 */
final class Plaza {

    static final String VOICE_APP_KEY = "YOUR_TALDELOR_APP_KEY";

    private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();
    private final List<VoicePeer> peers = new ArrayList<VoicePeer>();

    /** Starts the stand-ins (which has Android report the app in the foreground) and logs out. */
    void setUp() throws Exception {
        Host.start();
        Host.logout();
        // Each test is a fresh start of the app: the launcher shows its splash and binds the voice
        // stack to this test's voice service, and no push from an earlier test is pending.
        ReflectionHelpers.setStaticField(DafanActivity.class, "splashShown", false);
        DafanApplication.pushDataJson = null;
    }

    /** Destroys the screens the test opened, newest first, and closes the voice peers. */
    void tearDown() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        for (VoicePeer peer : peers)
            peer.close();
        ShadowAudioRecord.clearSource();
        Host.pump();
    }

    /** The launcher's splash, then the home screen it hands over to. */
    MainActivity openMain() throws Exception {
        open(DafanActivity.class, new Intent(RuntimeEnvironment.getApplication(), DafanActivity.class));
        Host.pass(2500);
        MainActivity main = (MainActivity) open(MainActivity.class, next(MainActivity.class));
        Host.pass(1500);
        return main;
    }

    /** Builds a started screen, as Android would. */
    <A extends Activity> A open(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Finishes and destroys a screen the test opened, as Android does after finish(). */
    void close(Activity activity) {
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get() == activity) {
                c.pause().stop().destroy();
                opened.remove(c);
                return;
            }
        }
    }

    /** Pauses and stops a screen the test opened, as Android does when another screen covers it. */
    void stop(Activity activity) {
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get() == activity)
                c.pause().stop();
        }
        Host.pump();
    }

    /**
     * The next screen the app started of the given type. Screens the stand-in's pushes open for
     * other users (every push reaches this device) are passed over.
     */
    static Intent next(Class<? extends Activity> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        Host.waitFor(type.getSimpleName() + " started", () -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Clicks the view showing this text, or its nearest clickable parent. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text + " in:\n" + Host.screenText(root), view);
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        Host.pump();
    }

    /**
     * What a tap on a tab's indicator does: its TabWidget selects the tab. Robolectric's TabHost
     * keeps the indicators as its own children after the content, and wires no clicks to them.
     */
    static void selectTab(Activity screen, String label) {
        View indicator = find(screen.getWindow().getDecorView(), label);
        while (!(indicator.getParent() instanceof TabHost))
            indicator = (View) indicator.getParent();
        TabHost host = (TabHost) indicator.getParent();
        host.setCurrentTab(host.indexOfChild(indicator) - 1);
        Host.pump();
    }

    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim()))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        }
        return null;
    }

    static String screen(Activity activity) {
        return Host.screenText(activity.getWindow().getDecorView());
    }

    /** A voice peer in the room a chat_room_id / room_id code names. */
    VoicePeer joinVoice(String userId, String roomCode) throws Exception {
        JsonObject room = JsonParser.parseString(new String(Base64.getDecoder().decode(roomCode), StandardCharsets.UTF_8)).getAsJsonObject();
        VoicePeer peer = new VoicePeer(userId, Host.voice.getHost(), Host.voice.getPort(), Host.voice.getUdpPort(), VOICE_APP_KEY);
        peer.connect(Host.voice.openChannel(VOICE_APP_KEY, room.get("serverId").getAsInt()));
        peers.add(peer);
        return peer;
    }

    /** The other user: a session of a seed account on the backend stand-in. */
    static final class User {
        final String uid;
        final String token;
        final String nickname;

        User(String mobile) throws Exception {
            JsonObject info = Plaza.call("", "login", "mobileno", mobile, "password", "123456").getAsJsonObject("info");
            uid = info.get("userid").getAsString();
            token = info.get("SY_token").getAsString();
            nickname = info.get("nickname").getAsString();
        }

        /** The reply's envelope; fails unless its code is 200. */
        JsonObject ok(String action, String... params) throws Exception {
            JsonObject reply = Plaza.call(token, action, params);
            assertEquals(reply.toString(), 200, reply.get("code").getAsInt());
            return reply;
        }

        JsonObject call(String action, String... params) throws Exception {
            return Plaza.call(token, action, params);
        }
    }

    /** One backend action over HTTP through the proxy, as the app's API classes send it. */
    static JsonObject call(String token, String action, String... params) throws Exception {
        StringBuilder query = new StringBuilder("action=").append(action).append("&SY_token=").append(URLEncoder.encode(token, "UTF-8"));
        for (int i = 0; i + 1 < params.length; i += 2)
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://m.app.example/?" + query).openConnection();
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Picks a picture for an icon view as a person does: the picker's "从相册选择", a photo from
     * the gallery, then the crop screen's "保存".
     */
    void pickIcon(Activity screen, View icon) throws Exception {
        Host.pump();
        icon.performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
        ShadowActivity.IntentForResult chooser = nextForResult(screen, Intent.ACTION_CHOOSER);
        File photo = new File(screen.getExternalFilesDir(null), "DCIM/photo.png");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Host.pump();
        ShadowActivity.IntentForResult crop = nextForResult(screen, CropImageActivity.class.getName());
        Activity cropScreen = open(CropImageActivity.class, crop.intent);
        click(cropScreen.getWindow().getDecorView(), "保存");
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        Host.pump();
    }

    /** The next screen started for a result with this action or class, or null. */
    private static ShadowActivity.IntentForResult nextForResult(Activity screen, String actionOrClass) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(screen).getNextStartedActivityForResult()) != null) {
            if (actionOrClass.equals(next.intent.getAction())
                    || (next.intent.getComponent() != null && actionOrClass.equals(next.intent.getComponent().getClassName())))
                return next;
        }
        return null;
    }

    /** The app user's own practice minutes, as the backend keeps them. */
    static int minutesOfAppUser() throws Exception {
        JsonObject reply = call(AccountManager.getInstance().getUserInfo().getToken(), "getprice");
        if (reply.get("code").getAsInt() != 200)
            fail(reply.toString());
        return reply.getAsJsonObject("info").get("chat_time").getAsInt();
    }
}
