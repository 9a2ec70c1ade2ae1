/*
 * Decides from the "acra.enable" default shared preference whether crash reporting is on, and
 * switches the CrashReporter handler to match. start reads the flag once and registers for
 * changes, so later edits to that key either install the reporter or restore the previous
 * uncaught-exception handler. There are two separate singletons: getInstance binds a Context,
 * while getDefaultInstance, used from the crash handler, carries none. The context is a static
 * field shared by both, and start, getPreferences and startReporting all need it set.
 */
package com.taldelor.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;

public final class CrashReportConfig implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static CrashReportConfig instance = null;
	private static CrashReportConfig defaultInstance = null;
	private static Context context = null;

	/**
	 * Each call replaces the shared context, even when the instance already exists.
	 */
	public static CrashReportConfig getInstance(Context ctx) {
		if (instance == null) {
			instance = new CrashReportConfig(ctx);
		}
		context = ctx;
		return instance;
	}

	public static CrashReportConfig getDefaultInstance() {
		if (defaultInstance == null) {
			defaultInstance = new CrashReportConfig();
		}
		return defaultInstance;
	}

	private CrashReportConfig() {

	}

	private CrashReportConfig(Context ctx) {
		context = ctx;
	}

	public String[] getRecipients() {
		return new String[] { "dev1@mail.example", "dev2@mail.example" };
	}

	public void start() {
		final SharedPreferences prefs = getPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);
		boolean enabled = true;
		// If a non-boolean value is stored under the key, getBoolean throws; the error is ignored
		// and reporting stays enabled.
		try {
			enabled = prefs.getBoolean("acra.enable", isEnabledByDefault());
		} catch (Exception e) {

		}
		if (enabled) {
			startReporting();
		} else {
			Log.d("ACRA", "ACRA is disabled for " + context.getPackageName()
					+ ".");
		}
	}

	private void startReporting() {
		Log.d("ACRA", "ACRA is enabled for " + context.getPackageName()
				+ ",intializing...");
		final CrashReporter errorReporter = CrashReporter.getInstance();
		errorReporter.setRecipients(getRecipients());
		errorReporter.init(context);
	}

	/**
	 * The file name embeds the local time to the second. The fixed parent directory is not created
	 * here; writeReportFile makes it.
	 */
	public static File createReportFile() {
		String reportFileName = "crash"
				+ DateFormat.format("yyyy-MM-dd hh-mm-ss",
						System.currentTimeMillis()) + ".txt";
		return new File("/sdcard/taldelor/crash", reportFileName);
	}

	public void handleCrash(Thread t, Throwable e) {

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("acra.enable".equals(key)) {
			Boolean enabled = true;
			try {
				enabled = prefs.getBoolean(key, isEnabledByDefault());
			} catch (Exception e) {

			}
			if (enabled) {
				startReporting();
			} else {
				final CrashReporter errorReporter = CrashReporter.getInstance();
				// Turning the flag off puts back the handler saved by CrashReporter.init; if init
				// never ran, nothing changes.
				errorReporter.restoreDefaultHandler();

			}
		}
	}

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isEnabledByDefault() {
		return true;
	}
}
