/*
 * Builds user requests for the profile, the user's course list and income. Each is a GET to the
 * main API URL, passed to the inherited execute helper with its result class.
 */
package com.mellatec.dafan.core.api;

import com.mellatec.dafan.core.data.UserCourseResult;
import com.mellatec.dafan.core.data.UserIncomeResult;
import com.mellatec.dafan.core.data.UserInfoResult;

/**
 * 用户
 * 
 */
public class UserAPI extends BaseAPI {

	private static final String ACTION_PROFILE = "profile";
	
	private static final String ACTION_COURSE = "usercourse";
	
	private static final String PARAM_USERID = "userid";
	
	/**
	 * 获得用户信息
	 */
	public static void requestProfile(String token, APIRequestListener<UserInfoResult> listener) {
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_PROFILE)
		.addQueryParam(PARAM_USERID, token)
		;
		execute(request, UserInfoResult.class, listener);
	}
	
	/**
	 * 获得课程列表
	 */
	public static void requestCourseList(APIRequestListener<UserCourseResult> listener) {
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_COURSE)
		;
		execute(request, UserCourseResult.class, listener);
	}
	
	public static void requestIncome(APIRequestListener<UserIncomeResult> listener) {
		// Unlike the other methods, this one adds no action parameter, so the request carries only
		// what the APIGetRequest constructor supplies.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		;
		execute(request, UserIncomeResult.class, listener);
	}
	
}
