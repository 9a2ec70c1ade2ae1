package com.mellatec.common.lib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * Formats a point in time given in milliseconds with a SimpleDateFormat pattern in the default
     * time zone, e.g. "yyyy-MM-dd". Server times are seconds and must be multiplied by 1000 first.
     */
    public static String formatMillis(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Formats a length of time in seconds, e.g. 75 gives "01:15" and 3675 gives "1:01:15".
     */
    public static String formatTime(long seconds) {
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
