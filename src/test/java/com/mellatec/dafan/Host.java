package com.mellatec.dafan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import account.AccountManager;

import com.igexin.sdk.PushManager;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.core.api.AccountAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.URLList;
import com.mellatec.dafan.core.data.LoginResult;
import com.taldelor.api.voichannel.VoiChannelAPI;
import com.taldelor.service.AiLiaoService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.backend.BackendServer;
import stubserver.backend.ChatPush;
import stubserver.chat.ChatServer;
import stubserver.voice.VoiceApiServer;
import stubserver.voice.VoiceServer;

/**
 * Does the host's part for the start class and the tests: starts the stand-in servers once per
 * process, points the app at them, runs the services Android would run, and drives the main
 * looper while the app waits for replies.
 */
public final class Host {

    public static BackendServer backend;
    public static ChatServer chat;
    public static VoiceServer voice;
    public static VoiceApiServer voiceApi;

    /** Each address the app asks for, as its HTTP connections hand it to the response cache. */
    public static final List<String> addresses = new CopyOnWriteArrayList<String>();

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
    private static int startId;

    private Host() {
    }

    /**
     * Starts the stand-ins (once per process) and sets what the app reads before it starts: the
     * proxy setting that takes the app's hosts to the backend stand-in, the voice web API's
     * address, the crash reporter off, and the app's task in front.
     */
    public static synchronized void start() throws Exception {
        if (chat == null) {
            chat = new ChatServer(0);
            chat.start();
            voice = new VoiceServer();
            voice.start();
            voiceApi = new VoiceApiServer(voice, "YOUR_TALDELOR_APP_KEY", "com.mellatec.dafan");
            voiceApi.start();
            backend = new BackendServer(0);
            backend.setChat(new ChatPush() {
                public void broadcast(String room, String event, Map<String, Object> fields) {
                    chat.broadcast(room, event, fields);
                }

                public String roomUrl(String room) {
                    return chat.roomUrl(room);
                }
            });
            backend.setVoiceRoomCode(id -> VoiceApiServer.roomCode(id, id));
            // A push reaches this device as the push SDK delivers it.
            backend.setPush((userId, json) -> PushManager.getInstance().deliver(RuntimeEnvironment.getApplication(), json.getBytes()));
            backend.start();
            ResponseCache.setDefault(new ResponseCache() {
                public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                    addresses.add(uri.toString());
                    return null;
                }

                public CacheRequest put(URI uri, URLConnection connection) {
                    return null;
                }
            });
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
        }
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("acra.enable", false).commit();
        VoiChannelAPI.getInstance().setHostAndPort("127.0.0.1", voiceApi.getPort());
        bindable(AiLiaoService.class);
        // The app's task is in front while it shows, as a device reports it (Robolectric lists
        // no tasks, which the app takes for being in the background and leaves voice).
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** How many uploads the app has asked for. */
    public static int uploads() {
        int count = 0;
        for (String address : addresses)
            if (address.startsWith(URLList.UPLOAD_URL))
                count++;
        return count;
    }

    /**
     * Builds a service and lets the app bind to it, as Android would.
     */
    public static <S extends Service> S bindable(Class<S> type) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<S> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                controller.get().onBind(new Intent(app, type)));
        return controller.get();
    }

    /**
     * Logs a seed user in through the app's own login call, as the login screen does (all seed
     * users have the password 123456).
     */
    public static void login(String mobile) throws Exception {
        final LoginResult[] reply = new LoginResult[1];
        AccountAPI.login(mobile, "123456", new BaseAPI.APIRequestListener<LoginResult>() {
            public void onAPIRequestFail(LoginResult result, String error) {
                throw new IllegalStateException("login failed: " + error);
            }

            public void onAPIRequestSuccess(LoginResult result) {
                reply[0] = result;
            }
        });
        waitFor("login", () -> reply[0] != null);
        AccountManager.getInstance().login(reply[0].getUserInfo());
    }

    /**
     * Logs the app's user out, if one is logged in, as the app's own logout does.
     */
    public static void logout() {
        if (AccountManager.getInstance().isLoggedIn())
            AccountManager.getInstance().logout();
        pump();
    }

    /**
     * Idles the main looper and hands each service start the app made to its service.
     */
    @SuppressWarnings("unchecked")
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = null;
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                controller = services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type).create();
                    services.put(type, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // A bind is listed among the started services too; only real starts are handed on.
            if (started.getExtras() != null || started.getAction() != null)
                controller.withIntent(started).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /**
     * Lets the given time pass on the main looper's clock, with the app's replies handled.
     */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    /**
     * The texts a person sees on the screen, top to bottom, one line each.
     */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                out.append(text.toString().trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }
}
