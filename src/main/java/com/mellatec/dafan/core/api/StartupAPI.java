/*
 * Fetches startup info once and keeps it in a static field, so later calls answer from that field
 * without a network request.
 */
package com.mellatec.dafan.core.api;

import com.mellatec.dafan.core.data.StartupResult;

/**
 * 启动api
 * 
 */
public class StartupAPI extends BaseAPI {

	private static final String VALUE_ACTION_STARTUP = "startup";
	
	/**
	 * Set only when a successful reply carries non-null info; null until then, and never cleared.
	 */
	private static StartupResult.StartupInfo mStartupInfo;
	
	public interface RequestCallback<D> {
		
		public void onRequestFinished(D data);
	}
	
	public static void startup(final RequestCallback<StartupResult.StartupInfo> callback) {
		// Calls made before the first successful reply each send their own request.
		if (null == mStartupInfo) {
			APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null).addQueryParam("action", VALUE_ACTION_STARTUP);
			execute(request, StartupResult.class, new APIRequestListener<StartupResult>() {

				@Override
				public void onAPIRequestSuccess(StartupResult data) {
					StartupResult.StartupInfo startupInfo = data.getStartupInfo();
					if (null != startupInfo) {
						mStartupInfo = startupInfo;
					}
					if (null != callback) {
						callback.onRequestFinished(mStartupInfo);
					}
				}

				@Override
				public void onAPIRequestFail(StartupResult data, String msg) {
					if (null != callback) {
						callback.onRequestFinished(mStartupInfo);
					}
				}
			});
		} else {
			if (null != callback) {
				callback.onRequestFinished(mStartupInfo);
			}
		}
	}
}
