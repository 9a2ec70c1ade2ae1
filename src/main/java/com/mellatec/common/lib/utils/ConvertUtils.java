package com.mellatec.common.lib.utils;

/**
 * Lenient conversions for values the server sends as text: null or text that is not a number
 * gives 0.
 */
public class ConvertUtils {

    public static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Takes int values too, e.g. 12 gives "12".
     */
    public static String toStr(long value) {
        return String.valueOf(value);
    }
}
