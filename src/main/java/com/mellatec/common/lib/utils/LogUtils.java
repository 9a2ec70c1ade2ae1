/*
 * Gates debug logging behind a static flag that stays off until setDebugMode(true) is called.
 */
package com.mellatec.common.lib.utils;

import android.util.Log;

public class LogUtils {

    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Logs only in debug mode.
     */
    public static void debug(String tag, String message) {
        if (debugMode) {
            Log.d(tag, message);
        }
    }
}
