package com.mellatec.dafan.app.garden;

import static com.mellatec.dafan.Screens.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellatec.dafan.Host;
import com.mellatec.dafan.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The garden tests' devices and steps: a speaker that plays what the app hands MediaPlayer (it
 * fetches the audio from where the app points, and an item lasts as long as its WAV data), a
 * microphone that leaves a recording where MediaRecorder was told to write, and the system's
 * DownloadManager, which fetches a queued file and announces it done as Android does.
 */
public final class Garden {

    /** What the speaker played, in order: URLs and file paths as the app gave them. */
    static final List<String> heard = new CopyOnWriteArrayList<String>();

    private Garden() {
    }

    static void speaker() {
        heard.clear();
        ShadowMediaPlayer.setMediaInfoProvider(Garden::play);
    }

    private static ShadowMediaPlayer.MediaInfo play(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        heard.add(path);
        byte[] audio;
        try (InputStream in = path.startsWith("http") ? new URL(path).openStream() : Files.newInputStream(new File(path).toPath())) {
            audio = in.readAllBytes();
        } catch (Exception e) {
            throw new AssertionError("the speaker could not read " + path, e);
        }
        boolean wav = audio.length > 44 && new String(audio, 0, 4).equals("RIFF");
        // 8 kHz 16-bit mono: 16 bytes a millisecond
        return new ShadowMediaPlayer.MediaInfo(wav ? (audio.length - 44) / 16 : 1000, 0);
    }

    /** The microphone: what MediaRecorder records lands in its output file when it stops. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n".getBytes());
                out.write(new byte[320]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The system's download list as the app reads it: Robolectric's rows, with the local file and
     * the media type the request set.
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            final Cursor rows = super.query(query);
            return new CursorWrapper(rows) {
                @Override
                public int getColumnIndex(String name) {
                    if (DownloadManager.COLUMN_LOCAL_FILENAME.equals(name))
                        return 100;
                    if (DownloadManager.COLUMN_MEDIA_TYPE.equals(name))
                        return 101;
                    return super.getColumnIndex(name);
                }

                @Override
                public String getString(int column) {
                    if (column < 100)
                        return super.getString(column);
                    List<DownloadManager.Request> requests = ReflectionHelpers.getField(rows, "requests");
                    ShadowRequest row = Shadow.extract(requests.get(getPosition()));
                    return column == 100 ? row.getDestination().getPath() : String.valueOf(row.getMimeType());
                }
            };
        }
    }

    /**
     * A download request of an app built for shared storage (target SDK 19): its folder in the
     * public storage is made as asked, whatever its name.
     */
    @Implements(DownloadManager.Request.class)
    public static class SharedStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    /** The downloads queued and not yet done, by id. */
    public static List<Long> queued() {
        Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        List<Long> ids = new ArrayList<Long>();
        for (Map.Entry<Long, DownloadManager.Request> e : requests.entrySet()) {
            ShadowDownloadManager.ShadowRequest row = Shadow.extract(e.getValue());
            if (row.getStatus() != DownloadManager.STATUS_SUCCESSFUL)
                ids.add(e.getKey());
        }
        return ids;
    }

    /** How far the system has got with a download. */
    static void progress(long id, long bytes, long total) {
        DownloadManager.Request request = ReflectionHelpers.<Map<Long, DownloadManager.Request>>getStaticField(ShadowDownloadManager.class, "requestMap").get(id);
        ShadowDownloadManager.ShadowRequest row = Shadow.extract(request);
        row.setStatus(DownloadManager.STATUS_RUNNING);
        row.setBytesSoFar(bytes);
        row.setTotalSize(total);
    }

    /** Fetches a queued download to its file and tells the app it is done, as the system does. */
    public static void download(long id) throws Exception {
        DownloadManager.Request request = ReflectionHelpers.<Map<Long, DownloadManager.Request>>getStaticField(ShadowDownloadManager.class, "requestMap").get(id);
        ShadowDownloadManager.ShadowRequest row = Shadow.extract(request);
        byte[] data;
        try (InputStream in = new URL(row.getUri().toString()).openStream()) {
            data = in.readAllBytes();
        }
        File file = new File(row.getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        row.setTotalSize(data.length);
        row.setBytesSoFar(data.length);
        row.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.pump();
    }

    // ---- screens ----

    /** The home screen with the 自学园地 tab open. */
    static MainActivity garden() throws Exception {
        MainActivity main = build(MainActivity.class, null);
        selectTab(main, "自学园地");
        return main;
    }

    /**
     * What a tap on a tab does: its TabHost selects it. (Robolectric's TabHost keeps the
     * indicators as its own children, after the content, and wires no taps to them.)
     */
    static void selectTab(Activity activity, String label) {
        TextView text = find(activity, label);
        View indicator = text;
        while (!(indicator.getParent() instanceof TabHost))
            indicator = (View) indicator.getParent();
        TabHost host = (TabHost) indicator.getParent();
        host.setCurrentTab(host.indexOfChild(indicator) - 1);
        Host.pump();
    }

    /** Taps the view, or the nearest of its parents that takes taps, or the list row it is in. */
    static void tap(View view) {
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            View parent = (View) target.getParent();
            if (parent instanceof AbsListView) {
                AbsListView list = (AbsListView) parent;
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                Host.pump();
                return;
            }
            target = parent;
        }
        target.performClick();
        Host.pump();
    }

    /** Taps the button showing the text in the dialog on top. */
    static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        TextView view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in the dialog:\n" + Host.screenText(dialog.getWindow().getDecorView()), view);
        tap(view);
    }

    static <A extends Activity> A open(Class<A> type, Intent intent) {
        if (!intent.getComponent().getClassName().equals(type.getName()))
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        return build(type, intent);
    }

    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    private static <A extends Activity> A build(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        Host.pump();
        return controller.get();
    }

    /** Closes the screens a test opened, as leaving them does. */
    static void closeAll() {
        for (int i = screens.size() - 1; i >= 0; i--)
            screens.get(i).pause().stop().destroy();
        screens.clear();
        Host.pump();
    }

    /** Lets time pass in small steps (frames, replies) until the condition holds, 10 s at most. */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            Host.pass(20);
            Thread.sleep(10);
        }
    }
}
