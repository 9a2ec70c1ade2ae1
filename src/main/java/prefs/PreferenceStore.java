/*
 * Each getter returns defValue when the key is absent, and each setter writes one value and
 * commits it at once. Before init, preferences is null and every call throws NullPointerException.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's key-value settings, kept in the default shared preferences. init must run first.
 */
public class PreferenceStore {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // commit blocks until the value is written to storage; its boolean result is ignored.
        preferences.edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public static int getInt(String key, int defValue) {
        // SharedPreferences throws ClassCastException when the key holds a value of another type,
        // e.g. one stored with putString.
        return preferences.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public static long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
