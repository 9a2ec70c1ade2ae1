/*
 * Serializable description of one download, carried from DownloadService.startDownload to the
 * service as an Intent extra. The URL, title, description, directory, file name and MIME type
 * shape the DownloadManager request. The local path is the public external-storage directory for
 * directory, followed by fileName. The six-argument constructor computes that path eagerly. For
 * instances built another way, getLocalPath fills it in on first use. Size, state, type, retry and
 * network fields are only stored here for other code to read and write.
 */
package com.mellatec.dafan.core.module.download;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

public class DownloadInfo implements Serializable {

	private String title;
	private String description;
	private String url;
	private String mimeType;
	private int type;
	private long fileSize;
	private long downloadedSize;
	/**
	 * Starts at 1, while every other int field starts at 0.
	 */
	private int network = 1;
	private int state;
	private long id;
	private String localPath;
	private int retryCount;
	private String directory;
	private String fileName;

	public DownloadInfo() {
		super();
	}

	/**
	 * Only the id is set; all other fields keep their defaults until set explicitly.
	 */
	public DownloadInfo(final long id) {
		this.id = id;
	}

	public DownloadInfo(final String url, final String title, final String description, final String directory, final String fileName, final String mimeType) {
		super();
		this.url = url;
		this.title = title;
		this.description = description;
		this.directory = directory;
		this.fileName = fileName;
		this.mimeType = mimeType;

		// Computed once here, so a later setDirectory or setFileName does not change localPath;
		// call setLocalPath to keep them in step.
		this.localPath = Environment.getExternalStoragePublicDirectory(directory).getAbsolutePath() + File.separator + this.fileName;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public String getMimeType() {
		return mimeType;
	}

	public int getState() {
		return state;
	}

	public int getType() {
		return type;
	}

	public String getLocalPath() {
		// Fills in an empty path lazily from directory and fileName, then caches it. Set both of
		// them before the first call, since later changes are not picked up.
		if (TextUtils.isEmpty(localPath)) {
			localPath = Environment.getExternalStoragePublicDirectory(directory).getAbsolutePath() + File.separator + fileName;
		}
		return localPath;
	}

	public String getDirectory() {
		return directory;
	}

	public String getFileName() {
		return fileName;
	}

	public int getNetwork() {
		return network;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setState(final int state) {
		this.state = state;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setType(final int type) {
		this.type = type;
	}

	public void setFileSize(final long fileSize) {
		this.fileSize = fileSize;
	}

	public void setDownloadedSize(final long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public void setNetwork(final int network) {
		this.network = network;
	}

	public void setMimeType(final String mimeType) {
		this.mimeType = mimeType;
	}

	public void setRetryCount(final int retryCount) {
		this.retryCount = retryCount;
	}

	public void setLocalPath(final String localPath) {
		this.localPath = localPath;
	}

	public void setDirectory(final String directory) {
		this.directory = directory;
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

}
