/*
 * Installs itself as the process-wide default uncaught-exception handler and, on a crash, writes a
 * text report before killing the process. init saves the previous handler so that
 * restoreDefaultHandler can reinstate it. reportException fills one shared Properties object with
 * package and build details, custom key-value data and storage sizes, and captures the stack trace
 * with its nested causes. It stores the properties and then the trace in a file named by
 * CrashReportConfig.createReportFile, and dumps logcat to that same path. The Properties object is
 * never cleared, so keys set by one call remain for later ones.
 */
package com.taldelor.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
	private static CrashReporter instance;
	private Context context = null;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private final Properties reportData = new Properties();
	private String stackTrace;
	/**
	 * Package-private map whose entries are written as "key = value" lines into the CustomData
	 * property.
	 */
	Map<String, String> customData = new HashMap<String, String>();

	/**
	 * Line order follows HashMap iteration, not insertion order; an empty map yields an empty
	 * string.
	 */
	private String buildCustomData() {
		String custom = "";
		for (String key : customData.keySet()) {
			String value = customData.get(key);
			custom += key + " = " + value + "\n";
		}
		return custom;
	}

	public static CrashReporter getInstance() {
		if (instance == null) {
			instance = new CrashReporter();
		}
		return instance;
	}

	/**
	 * Must run before any crash, because it sets the context that reportException uses. A second
	 * call saves this reporter as the previous handler, so restoring afterwards would reinstall
	 * this reporter.
	 */
	public void init(Context context) {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		this.context = context;
	}

	/**
	 * Free space on the data partition, as available blocks times block size; for example 1000
	 * blocks of 4096 bytes give 4,096,000.
	 */
	public static long getAvailableMemory() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Total size of the data partition, computed as block count times block size.
	 */
	public static long getTotalMemory() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	private void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			if (pi != null) {
				reportData
						.put("VersionName", pi.versionName == null ? "not set"
								: pi.versionName);
				reportData.put("VersionCode",
						Integer.toString(pi.versionCode));
			} else {
				reportData.put("PackageName", "Package info unavailable");
			}

			reportData.put("PackageName", ctx.getPackageName());
			reportData.put("PhoneModel", android.os.Build.MODEL);
			reportData.put("AndroidVersion", android.os.Build.VERSION.RELEASE);
			reportData.put("SDKVersion", android.os.Build.VERSION.SDK);
			reportData.put("Board", android.os.Build.BOARD);
			reportData.put("Brand", android.os.Build.BRAND);
			reportData.put("Device", android.os.Build.DEVICE);
			reportData.put("Display", android.os.Build.DISPLAY);
			reportData.put("FingerPrint", android.os.Build.FINGERPRINT);
			reportData.put("Host", android.os.Build.HOST);
			reportData.put("Id", android.os.Build.ID);
			reportData.put("Model", android.os.Build.MODEL);
			reportData.put("Product", android.os.Build.PRODUCT);
			reportData.put("Tags", android.os.Build.TAGS);
			reportData.put("Time", new Date(android.os.Build.TIME).toGMTString());
			reportData.put("Type", android.os.Build.TYPE);
			reportData.put("User", android.os.Build.USER);
			reportData.put("Local", Locale.getDefault().toString());
			reportData.put("TotalMem",
					Formatter.formatFileSize(ctx, getTotalMemory()));
			reportData.put("AvailableMem",
					Formatter.formatFileSize(ctx, getAvailableMemory()));

		} catch (Exception e) {
			// Any failure, such as a null context, is only logged; keys stored before the failure
			// remain.
			Log.e("ErrorReporter", "Error while retrieving crash data", e);
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			CrashReportConfig crashReportConfig = CrashReportConfig
					.getDefaultInstance();
			crashReportConfig.handleCrash(t, e);
			reportException(e);
		} catch (Throwable th) {
			th.printStackTrace();
		} finally {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	void reportException(Throwable e) {
		if (e == null) {
			// A null throwable still produces a report, with a placeholder exception marking it as
			// requested by code.
			e = new Exception("Report requested by developer");
		}
		collectDeviceInfo(context);
		reportData.put("CustomData", buildCustomData());
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		Throwable cause = e.getCause();

		// Iterate all the nested exception causes
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		stackTrace = result.toString();
		reportData.put("StackTrace", "");
		printWriter.close();
		// Logging under the AndroidRuntime tag makes the trace appear in logcat like a normal
		// crash.
		Log.e("AndroidRuntime", stackTrace);
		// writeReportFile returns null on failure, and that null is passed on unchanged to the
		// next two calls.
		String fileName = writeReportFile();
		saveLogToFile(fileName);
		notifyReportSaved(fileName);
	}

	private void notifyReportSaved(String fileName) {

	}

	private String writeReportFile() {
		try {
			Log.d("ErrorReporter", "Writing crash report file.");
			File crashReportFile = CrashReportConfig.createReportFile();
			File parentDir = crashReportFile.getParentFile();
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			final FileOutputStream output = new FileOutputStream(
					crashReportFile);

			// store writes a comment line, a date comment and escaped key=value lines; the stack
			// trace follows them as plain text.
			reportData.store(output, "");
			output.write(stackTrace.getBytes());
			output.write("\n\n".getBytes());
			output.flush();
			output.close();
			return crashReportFile.getPath();
		} catch (Exception e) {
			Log.e("ErrorReporter",
					"An error occured while writing the report file...", e);
			return null;
		}
	}

	public void restoreDefaultHandler() {
		if (defaultHandler != null) {
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		}
	}

	public void setRecipients(String[] to) {

	}

	private static void saveLogToFile(String fileName) {
		try {
			// The report file name contains a space, so pass it as one argument
			Process process = Runtime.getRuntime().exec(
					new String[] { "logcat", "-d", "-v", "time", "-f", fileName });
			// Waits until logcat has dumped its current buffer (-d) with timestamps (-v time) to
			// the report path, then logs the exit code.
			process.waitFor();
			Log.i("ErrorReporter",
					"saveLogToFile finished.exitCode = "
							+ process.exitValue());
		} catch (Exception e) {
			Log.e("ErrorReporter", "saveLogToFile failed", e);
		}

	}

}
