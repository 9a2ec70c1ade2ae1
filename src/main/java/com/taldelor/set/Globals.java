package com.taldelor.set;

import android.util.Log;

/**
 * SDK logging. The tag is the simple class name of the object that logs; for an anonymous class,
 * that of the class around it.
 */
public class Globals {

	private static String tag(Object o) {
		Class<?> c = o.getClass();
		while (c.getSimpleName().length() == 0 && c.getEnclosingClass() != null) {
			c = c.getEnclosingClass();
		}
		return c.getSimpleName();
	}

	public static void logInfo(Object o, String msg) {
		Log.i(tag(o), msg);
	}

	public static void logDebug(Object o, String msg) {
		Log.d(tag(o), msg);
	}

	public static void logWarn(Object o, String msg) {
		Log.w(tag(o), msg);
	}

	public static void logError(Object o, String msg) {
		Log.e(tag(o), msg);
	}

	public static void logError(Object o, String msg, Throwable e) {
		Log.e(tag(o), msg, e);
	}
}
