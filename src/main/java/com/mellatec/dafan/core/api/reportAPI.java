/*
 * Sends a report about a user, with the reported user id and the content text as GET query
 * parameters.
 */
package com.mellatec.dafan.core.api;

import com.mellatec.dafan.core.data.BaseData;

public class reportAPI  extends BaseAPI {
	
	private static final String ACTION_REPORT = "report";
	
	private static final String PARAM_UID = "reportuid";
	
	private static final String PARAM_CONTENT = "content";
	
	public static void report(String reportUid, String content, APIRequestListener<BaseData> listener) {
		// The action name is given as the constructor's second argument instead of as an action
		// query parameter as in the other API classes.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, ACTION_REPORT).addQueryParam(PARAM_UID, reportUid).addQueryParam(PARAM_CONTENT, content);
		execute(request, BaseData.class, listener);
	}

}
