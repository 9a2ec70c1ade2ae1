/*
 * Uploads a local file as a multipart POST and reports the parsed reply to a listener. Each method
 * builds the upload URL with app identification parameters on the caller's thread. It then runs
 * the request on the inherited mAPIRequestPool and posts every listener call through mMainHandler.
 * upload and uploadVoice follow the same steps and differ only in the target URL.
 */
package com.mellatec.dafan.core.api;

import multipart.MultipartBuilder;

import multipartcontent.FilePart;

import com.mellatec.common.AppInfo;
import com.mellatec.common.lib.utils.JsonUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.StreamUtils;
import com.mellatec.common.lib.utils.UrlUtils;
import com.mellatec.dafan.core.data.UploadResult;

import java.io.File;
import java.util.HashMap;

import http.HttpClient;

/**
 * 上传
 * 
 */
public class UploadAPI extends BaseAPI {

	/** 上传文件里的key */
	private static final String KEY_UPLOAD_FILE = "Filedata";

	/**
	 * A non-null listener gets one call: success only when the reply parses and its code is 200.
	 * Otherwise it gets a failure, with "connect error" for no response or "illegal data" for an
	 * unreadable, unparsable or non-200 reply.
	 */
	public static void upload(final String filePath, final APIRequestListener<UploadResult> listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("version", AppInfo.appName);
		// Both mac and device_id carry AppInfo.appId; version carries AppInfo.appName.
		params.put("mac", AppInfo.appId);
		params.put("device_id", AppInfo.appId);
		final String url = UrlUtils.buildUrl(URLList.UPLOAD_URL,
				params);
		mAPIRequestPool.execute(new Runnable() {

			@Override
			public void run() {
				MultipartBuilder requestBuilder = new MultipartBuilder();
				// The file goes under the part name Filedata; the File object is created on the
				// worker thread, not when upload is called.
				requestBuilder.addPart(KEY_UPLOAD_FILE, new FilePart(new File(filePath)));
				HttpClient.Response response = HttpClient.post(url, null, requestBuilder);
				if (null != response) {
					try {
						String jsonStr = StreamUtils.readToString(response.getStream());
						LogUtils.debug("API", jsonStr);
						final UploadResult data = JsonUtils.fromJson(jsonStr, UploadResult.class);
						mMainHandler.post(new Runnable() {

							@Override
							public void run() {
								if (null != listener) {
									// A parsed reply with any code other than 200 is passed to
									// onAPIRequestFail so the listener can still read it; a parse
									// that yields null passes null.
									if ((null != data) && (200 == data.getCode())) {
										listener.onAPIRequestSuccess(data);
									} else {
										listener.onAPIRequestFail(data, "illegal data");
									}
								}
							}
						});
					} catch (Exception e) {
						// Reaching here means reading or parsing threw before any listener call
						// was posted, so the failure carries a null result.
						e.printStackTrace();
						if (null != listener) {
							mMainHandler.post(new Runnable() {

								@Override
								public void run() {
									listener.onAPIRequestFail(null, "illegal data");
								}
							});
						}
					} finally {
						try {
							// Closes the response stream whether or not parsing succeeded; errors
							// on close are only printed.
							response.getStream().close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if(null != listener) {
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onAPIRequestFail(null, "connect error");
						}
					});
				}
			}
		});

	}
	
	/**
	 * Same steps as upload, but posts to UPLOAD_VOICE_URL.
	 */
	public static void uploadVoice(final String filePath, final APIRequestListener<UploadResult> listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("version", AppInfo.appName);
		params.put("mac", AppInfo.appId);
		params.put("device_id", AppInfo.appId);
		final String url = UrlUtils.buildUrl(URLList.UPLOAD_VOICE_URL,
				params);
		mAPIRequestPool.execute(new Runnable() {

			@Override
			public void run() {
				MultipartBuilder requestBuilder = new MultipartBuilder();
				requestBuilder.addPart(KEY_UPLOAD_FILE, new FilePart(new File(filePath)));
				HttpClient.Response response = HttpClient.post(url, null, requestBuilder);
				if (null != response) {
					try {
						String jsonStr = StreamUtils.readToString(response.getStream());
						LogUtils.debug("API", jsonStr);
						final UploadResult data = JsonUtils.fromJson(jsonStr, UploadResult.class);
						mMainHandler.post(new Runnable() {

							@Override
							public void run() {
								if (null != listener) {
									if ((null != data) && (200 == data.getCode())) {
										listener.onAPIRequestSuccess(data);
									} else {
										listener.onAPIRequestFail(data, "illegal data");
									}
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						if (null != listener) {
							mMainHandler.post(new Runnable() {

								@Override
								public void run() {
									listener.onAPIRequestFail(null, "illegal data");
								}
							});
						}
					} finally {
						try {
							response.getStream().close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if(null != listener) {
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onAPIRequestFail(null, "connect error");
						}
					});
				}
			}
		});

	}
}
