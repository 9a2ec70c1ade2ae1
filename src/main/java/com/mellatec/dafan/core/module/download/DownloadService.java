/*
 * IntentService that turns a DownloadInfo extra into a DownloadManager request, handling intents
 * one at a time on its worker thread. Before enqueueing, it ensures the target directory exists
 * with a .nomedia marker and deletes any earlier file at the destination. Completion is handled by
 * DownloadBroadcastReceiver, which relies on the MIME_TYPE and TEMP_SUFFIX constants declared
 * here. Every enqueued id overwrites the same preference key, so only the most recent one is kept.
 */
package com.mellatec.dafan.core.module.download;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import prefs.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DownloadService extends IntentService {

	public static final String ACTION_DOWNLOAD_FINISHED = "com.mellatec.dafan.download_finished";
	public static final String ACTION_UNPACK_FINISHED = "com.mellatec.dafan.unpack_finished";
	public static final String ACTION_SCAN_FINISHED = "com.mellatec.dafan.scan_finished";
	public static final String EXTRA_LOCAL_PATH = "com.mellatec.dafan.local_path";

	public static final String MIME_TYPE_UPDATE = "application/dafan_update";
	public static final String MIME_TYPE_APK = "application/apk";
	public static final String MIME_TYPE_COURSE = "data/dafan_course";

	public static final String APP_DIR_NAME = "dafan";
	public static final String COURSE_DIR = "course/";
	public static final String APP_DIR = "app/";

	/**
	 * The receiver strips this from the downloaded file name. The service never appends it itself,
	 * so callers that want the rename step must end fileName with it.
	 */
	public static final String TEMP_SUFFIX = ".tmp";

	public static void startDownload(final Context context, final DownloadInfo downloadInfo) {
		context.startService(new Intent(context, DownloadService.class).putExtra("download_info", downloadInfo));
	}

	public DownloadService() {
		super("downloadService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// The key must match the one used in startDownload; intents without it, or without a URL,
		// are ignored.
		DownloadInfo downloadInfo = (DownloadInfo) intent.getSerializableExtra("download_info");
		if (downloadInfo == null) {
			return;
		}
		String url = downloadInfo.getUrl();
		if (TextUtils.isEmpty(url)){
			return;
		}
		String directory = downloadInfo.getDirectory();
		String fileName = downloadInfo.getFileName();
		// A .nomedia file tells media scanners to skip the directory. A failure to create it is
		// only logged, and the download still proceeds.
		File nomediaFile = new File(Environment.getExternalStoragePublicDirectory(directory).getAbsolutePath() + File.separator + ".nomedia");
		if (!nomediaFile.exists()) {
			try {
				nomediaFile.getParentFile().mkdirs();
				nomediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Built from directory and fileName with the same formula as DownloadInfo.getLocalPath;
		// any localPath stored in the DownloadInfo is not consulted.
		String targetPath = Environment.getExternalStoragePublicDirectory(directory).getAbsolutePath() + File.separator + fileName;

		File targetFile = new File(targetPath);
		if (targetFile.exists()) {
			targetFile.delete();
		}
		if (targetFile.getParentFile() != null && !targetFile.getParentFile().exists()) {
			targetFile.getParentFile().mkdirs();
		}
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(downloadInfo.getTitle());
		request.setDescription(downloadInfo.getDescription());
		request.setDestinationInExternalPublicDir(directory, fileName);
		// The MIME type is what the receiver switches on. MIME_TYPE_UPDATE leads to the signature
		// check and install, and MIME_TYPE_COURSE leads to the broadcast and unpack. Any other
		// type is renamed and then left alone.
		request.setMimeType(downloadInfo.getMimeType());
		request.setAllowedOverRoaming(false);
		long downloadId = downloadManager.enqueue(request);
		// Written for every download type, not only updates, so the stored id is always that of
		// the last request queued.
		PreferenceStore.putLong("update_version_download_id", downloadId);
	}

	/**
	 * Restarts the given downloads through the hidden DownloadManager.restartDownload method.
	 */
	public static void restartDownloads(final DownloadManager manager, final long... ids) {
		// The method is looked up by reflection at run time. If the platform lacks it, the
		// exception is printed and no download restarts. The ids are wrapped in Object[] so that
		// invoke passes the long[] as a single argument rather than spreading it.
		try {
			Method method = DownloadManager.class.getMethod("restartDownload", long[].class);
			method.invoke(manager, new Object[]{ids});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
