/*
 * Builds the social-feature requests: class chat, class details, the user's class list, follow and
 * fan lists, and follow toggling. Each public method creates a GET request against the main API
 * URL, sets an action name plus its own query parameters, and hands it to the inherited execute
 * helper. It passes the result class that the listener is typed to. The methods share no state
 * beyond the string and int constants, so they can be called in any order.
 */
package com.mellatec.dafan.core.api;

import com.mellatec.dafan.core.data.ClassInfoResult;
import com.mellatec.dafan.core.data.ClassMessageListResult;
import com.mellatec.dafan.core.data.RelationInfoResult;
import com.mellatec.dafan.core.data.SendClassMessageResult;
import com.mellatec.dafan.core.data.ToggleFocusResult;
import com.mellatec.dafan.core.data.UserClassResult;

/**
 * 社交
 * 
 */
public class RelationAPI extends BaseAPI {

	private static final String ACTION_CLASS_INFO = "classinfo";
	
	private static final String ACTION_GET_CLASS_MESSAGE = "classgetmsg";
	
	private static final String ACTION_SEND_CLASS_MESSAGE = "classsendmsg";
	
	private static final String ACTION_USER_CLASS = "userclass";
	
	private static final String ACTION_FOCUS_LIST = "focuslist";
	
	private static final String ACTION_FOCUS_SWITCH = "switchfav";
	
	private static final String PARAM_TOKEN = "MQQ_token";
	
	private static final String PARAM_USER_ID = "userid";
	
	private static final String PARAM_CLASS_ID = "class_id";
	
	private static final String PARAM_CONTENT = "content";
	
	private static final String PARAM_VOICE = "voice";
	private static final String PARAM_DURATION = "duration";
	
	private static final String PARAM_TYPE = "type";
	
	/**
	 * Sent as the type parameter of the focuslist action; TYPE_FANS (2) selects the other list
	 * from the same action.
	 */
	private static final int TYPE_FOCUS = 1;
	
	/**
	 * 获得班级聊天信息
	 * @param classId
	 * @param listener
	 */
	public static void requestClassMessageList(int classId, int offsetId, APIRequestListener<ClassMessageListResult> listener) {
		// offsetId is forwarded unchanged as offsetid; this method neither checks nor adjusts it.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_GET_CLASS_MESSAGE)
		.addQueryParam(PARAM_CLASS_ID, classId)
		.addQueryParam("offsetid", offsetId)
		;
		execute(request, ClassMessageListResult.class, listener);
	}
	
	/**
	 * 发送班级聊天信息
	 * @param classId 班级id
	 * @param content 信息内容
	 * @param duration 语音时长
	 * @param listener
	 */
	public static void sendClassMessage(int classId, String content, int duration, String voiceUrl, APIRequestListener<SendClassMessageResult> listener) {
		// All fields, including the message text and the voice URL, travel as query parameters of
		// a GET request rather than in a body; duration is sent as given, with no check against
		// voiceUrl.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_SEND_CLASS_MESSAGE)
		.addQueryParam(PARAM_CLASS_ID, classId)
		.addQueryParam(PARAM_CONTENT, content)
		.addQueryParam(PARAM_DURATION, duration)
		.addQueryParam(PARAM_VOICE, voiceUrl)
		;
		execute(request, SendClassMessageResult.class, listener);
	}
	
	/**
	 * 获得班级详细信息
	 * @param classId
	 * @param listener
	 */
	public static void requestClassInfo(int classId, APIRequestListener<ClassInfoResult> listener) {
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_CLASS_INFO)
		.addQueryParam(PARAM_CLASS_ID, classId)
		;
		execute(request, ClassInfoResult.class, listener);
	}
	
	/**
	 * 获得班级列表信息
	 * @param listener
	 */
	public static void requestUserClass(APIRequestListener<UserClassResult> listener) {
		// Only the action is sent; no user or class id is added here.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_USER_CLASS);
		
		execute(request, UserClassResult.class, listener);
	}
	
	/**
	 * 获得关注列表
	 */
	public static void requestFocus(String uid, int offsetId, APIRequestListener<RelationInfoResult> listener) {
		// Shares the focuslist action with requestFans and differs only in type, 1 here versus 2
		// there; for example uid "42" with offsetId 0 sends userid=42, type=1, offsetid=0.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_FOCUS_LIST)
		.addQueryParam(PARAM_USER_ID, uid)
		.addQueryParam(PARAM_TYPE, TYPE_FOCUS)
		.addQueryParam("offsetid", offsetId)
		;
		
		execute(request, RelationInfoResult.class, listener);
	}
	
	private static final int TYPE_FANS = 2;
	/**
	 * 获得粉丝列表
	 */
	public static void requestFans(String uid, int offsetId, APIRequestListener<RelationInfoResult> listener) {
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_FOCUS_LIST)
		.addQueryParam(PARAM_USER_ID, uid)
		.addQueryParam(PARAM_TYPE, TYPE_FANS)
		.addQueryParam("offsetid", offsetId)
		;
		
		execute(request, RelationInfoResult.class, listener);
	}
	
	/**
	 * 关注/取消关注
	 */
	public static void toggleFocusState(String uid, APIRequestListener<ToggleFocusResult> listener) {
		// The request names only the target user and no wanted state, so following and unfollowing
		// go out as the same request.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_FOCUS_SWITCH)
		.addQueryParam(PARAM_USER_ID, uid)
		;
		execute(request, ToggleFocusResult.class, listener);
	}
}
