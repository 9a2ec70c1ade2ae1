package com.taldelor.set;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SDK settings: the web API address and whether the voice service may keep running in the
 * background.
 */
public class ErrorReporter {

	/**
	 * "host:port/respApi", without a scheme; set by VoiChannelAPI.setHostAndPort.
	 */
	public static String hostUrl;

	private final SharedPreferences prefs;

	public ErrorReporter(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Off unless the "voice.background_service" preference is set.
	 */
	public boolean isBackgroundServiceEnabled() {
		return prefs.getBoolean("voice.background_service", false);
	}
}
