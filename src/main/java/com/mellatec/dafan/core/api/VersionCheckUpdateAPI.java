/*
 * Asks the main API for version update information with the update action and passes the reply to
 * the listener as a VersionUpdateResult.
 */
package com.mellatec.dafan.core.api;

import com.mellatec.dafan.core.data.VersionUpdateResult;

/**
 * 升级
 * 
 */
public class VersionCheckUpdateAPI extends BaseAPI {

	private static final String VALUE_ACTION = "update";

	public static void checkUpdate(APIRequestListener<VersionUpdateResult> listener) {
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null).addQueryParam("action", VALUE_ACTION);
		execute(request, VersionUpdateResult.class, listener);
	}
}
