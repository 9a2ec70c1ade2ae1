// Stand-in for the analytics SDK (Umeng analytics, MobclickAgent; imported by this project as al.AnalyticsSdk).
package al;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Records sessions and events in the log instead of sending them: a screen's session runs from
 * onResume to onPause. Nothing is logged unless debug mode is on.
 */
public class AnalyticsSdk {
    private static final String TAG = "AnalyticsSdk";

    private static boolean debugMode;

    /** When each screen's current session began. */
    private static final Map<String, Long> sessionStarts = new HashMap<String, Long>();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * When on, an uncaught exception is recorded before it goes on to the handler there was.
     */
    public static void setCatchUncaughtExceptions(boolean catchExceptions) {
        if (catchExceptions) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e(TAG, "crash in " + thread.getName(), ex);
                    if (previous != null) {
                        previous.uncaughtException(thread, ex);
                    }
                }
            });
        }
    }

    /**
     * There is no analytics server here, so the online settings stay as they are.
     */
    public static void updateOnlineConfig(Context context) {
        log("online config: none");
    }

    public static synchronized void onResume(Context context) {
        sessionStarts.put(context.getClass().getName(), SystemClock.elapsedRealtime());
        log("resume " + context.getClass().getName());
    }

    public static synchronized void onPause(Context context) {
        Long start = sessionStarts.remove(context.getClass().getName());
        log("pause " + context.getClass().getName() + (start != null ? " after " + (SystemClock.elapsedRealtime() - start) + " ms" : ""));
    }

    public static void onEvent(Context context, String eventId, String label) {
        log("event " + eventId + ": " + label);
    }

    private static void log(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        }
    }
}
