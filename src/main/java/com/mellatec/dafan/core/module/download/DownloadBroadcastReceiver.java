/*
 * Handles DownloadManager broadcasts for downloads queued by DownloadService. On completion it
 * looks up the download by id and, if it succeeded, renames the file to drop
 * DownloadService.TEMP_SUFFIX. It then removes the DownloadManager record and acts on the recorded
 * MIME type. An update package is installed only when its signatures match this app's; otherwise
 * the file is deleted. A course file triggers ACTION_DOWNLOAD_FINISHED with its path and, for .zip
 * files, an unpack step. Notification clicks are received but nothing is done with them.
 */
package com.mellatec.dafan.core.module.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;

import installer.ApkInstaller;
import download.CourseDownloadManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
	public DownloadBroadcastReceiver() {
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// Falls back to id 0 when the extra is missing; the query then finds no matching row.
			long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadApkId);
			Cursor cursor = dm.query(query);
			// A null or empty cursor skips all file handling and falls through to the close below.
			if (cursor != null && cursor.moveToFirst()) {
				if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
					String localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
					File tmpFile = new File(localPath);
					int index = localPath.indexOf(DownloadService.TEMP_SUFFIX);
					// Cuts at the first occurrence of the suffix, so "/x/course.zip.tmp" becomes
					// "/x/course.zip". A path without ".tmp" is kept unchanged as the target.
					String targetPath = localPath.substring(0, index < 0 ? localPath.length() : index);
					File targetFile = new File(targetPath);
					if (targetFile.exists()) {
						targetFile.delete();
					}
					tmpFile.renameTo(targetFile);
					// Runs after the rename. The file deletion that DownloadManager.remove
					// performs therefore targets the old temporary path, not the renamed file.
					dm.remove(downloadApkId);

					// The cursor row was already read, so the media type is still available after
					// remove. It carries the MIME type that DownloadService set on the request.
					String mediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

					if (DownloadService.MIME_TYPE_UPDATE.equals(mediaType)) {
						// An update package that fails the signature check is deleted instead of
						// being handed to the installer.
						if (isSignedLikeThisApp(context, targetPath)) {
							ApkInstaller.install(context, targetPath);
						} else {
							targetFile.delete();
						}
					} else if (DownloadService.MIME_TYPE_COURSE.equals(mediaType)) {
						// The finished broadcast goes out before unpacking. Only paths ending in
						// .zip, checked case-insensitively, are unpacked.
						context.sendBroadcast(new Intent(DownloadService.ACTION_DOWNLOAD_FINISHED).putExtra(DownloadService.EXTRA_LOCAL_PATH, targetPath));
						if(targetPath.toLowerCase().endsWith(".zip")){
							CourseDownloadManager.unpackCourse(context, targetPath);
						}
					}
				}
			}
			if(cursor != null){
				cursor.close();
			}
		} else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
		}
	}

	/**
	 * Returns true only when four things hold: the archive can be parsed, it declares signatures,
	 * its package name equals this app's, and the installed app's signatures equal the archive's.
	 * The comparison uses sets, so order and duplicates are ignored. A parse failure, an empty
	 * signature array or a missing installed package all give false.
	 */
	private static boolean isSignedLikeThisApp(final Context context, final String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
			return false;
		}
		if (!context.getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
