/*
 * Wraps the static AnalyticsSdk calls behind one class. init turns on debug mode, turns off the
 * SDK's uncaught-exception capture and requests the online config. The other methods pass the
 * given context, and for events the tag and name, straight through to the SDK.
 */
package app.analytics;

import al.AnalyticsSdk;

import android.content.Context;

public class AnalyticsHelper {

    public static final String appKey = "YOUR_ANALYTICS_APP_KEY";

    public static void init(Context context) {
        AnalyticsSdk.setDebugMode(true);
        AnalyticsSdk.setCatchUncaughtExceptions(false);
        AnalyticsSdk.updateOnlineConfig(context);
    }

    public static void onResume(Context context) {
        AnalyticsSdk.onResume(context);
    }

    public static void recordEvent(Context context, String tag, String name) {
        AnalyticsSdk.onEvent(context, tag, name);
    }

    public static void onPause(Context context) {
        AnalyticsSdk.onPause(context);
    }

}
