package com.taldelor.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.taldelor.service.ChannelProtocol.ErrorMsgType;
import com.taldelor.service.ChannelProtocol.MessageType;
import com.taldelor.set.ErrorReporter;
import com.taldelor.set.Globals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls the SDK web API at "http://" + ErrorReporter.hostUrl: room tokens, the user's nickname
 * and nickname lookups. Each request is a form POST with an "action" field, sent on its own
 * thread; the JSON reply carries "code" (200 on success, otherwise the error code) and is handed
 * to the observer on the main thread. A failed request reports a null code.
 */
public class ChannelRequester {
	private static final int CODE_OK = 200;

	private ServiceStateListener observer;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Replies go to the observer set with setObserver, not back to the controller.
	 */
	public ChannelRequester(VoiceServiceController controller) {
	}

	public void setObserver(ServiceStateListener observer) {
		this.observer = observer;
	}

	/**
	 * Uploads the user's nickname. Success is reported as ALSDKMsgRegSucceed.
	 */
	public void requestModifyUserInformation(String appKey, String userId, String packageName, String platform, String nickname) {
		Map<String, String> params = identity("setUserInfo", appKey, packageName, platform);
		params.put("userId", userId);
		params.put("nickname", nickname);
		post(params, new ReplyHandler() {
			@Override
			public void onReply(JSONObject reply) {
				observer.onMessage(MessageType.ALSDKMsgRegSucceed, null);
			}

			@Override
			public void onFailed(Integer code) {
				observer.onError(ErrorMsgType.ALSDKErrorMsgReg, code);
			}
		});
	}

	/**
	 * Looks up the nicknames of the given users; the reply is a map from user id to nickname,
	 * without the ids the web API does not know.
	 */
	public void requestModifyUserInformationList(String appKey, String userId, String packageName, String platform, LinkedList<String> userIds) {
		Map<String, String> params = identity("getUserInfo", appKey, packageName, platform);
		params.put("userId", userId);
		params.put("userIds", TextUtils.join(",", userIds));
		post(params, new ReplyHandler() {
			@Override
			public void onReply(JSONObject reply) {
				Map<String, String> nicknames = new HashMap<String, String>();
				JSONObject users = reply.optJSONObject("users");
				if (users != null) {
					Iterator<String> it = users.keys();
					while (it.hasNext()) {
						String id = it.next();
						nicknames.put(id, users.optString(id));
					}
				}
				observer.onChannelMessage(MessageType.ALSDKMsgChannelGetMembersInfo, nicknames);
			}

			@Override
			public void onFailed(Integer code) {
				observer.onError(ErrorMsgType.ALSDKErrorMsgGetChannelMemberType, code);
			}
		});
	}

	/**
	 * Asks for the room token of channelId. The token goes to the observer as the JSON text that
	 * RoomToken reads.
	 */
	public void requestModifyUserName(String appKey, String channelId, String packageName, String platform) {
		Map<String, String> params = identity("createToken", appKey, packageName, platform);
		params.put("channelId", channelId);
		post(params, new ReplyHandler() {
			@Override
			public void onReply(JSONObject reply) {
				JSONObject token = reply.optJSONObject("token");
				observer.onChannelMessage(MessageType.ALSDKMsgCreateToken, token == null ? null : token.toString());
			}

			@Override
			public void onFailed(Integer code) {
				observer.onError(ErrorMsgType.ALSDKErrorMsgCreateToken, code);
			}
		});
	}

	private Map<String, String> identity(String action, String appKey, String packageName, String platform) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", action);
		params.put("appKey", appKey);
		params.put("packageName", packageName);
		params.put("platform", platform);
		return params;
	}

	private void post(final Map<String, String> params, final ReplyHandler handler) {
		new Thread("respApi") {
			@Override
			public void run() {
				Integer code = null;
				JSONObject reply = null;
				HttpURLConnection conn = null;
				InputStream in = null;
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> e : params.entrySet()) {
						if (body.length() > 0)
							body.append('&');
						body.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "utf-8"));
					}
					conn = (HttpURLConnection) new URL("http://" + ErrorReporter.hostUrl).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("utf-8"));
					out.close();
					in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[1024];
					int n;
					while ((n = in.read(b)) > 0) {
						buf.write(b, 0, n);
					}
					reply = new JSONObject(buf.toString("utf-8"));
					code = reply.optInt("code", 500);
				} catch (Exception e) {
					Globals.logError(ChannelRequester.this, "request " + params.get("action") + " failed", e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception ignored) {
						}
					}
					if (conn != null)
						conn.disconnect();
				}
				final Integer result = code;
				final JSONObject data = reply;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null && result.intValue() == CODE_OK) {
							handler.onReply(data);
						} else {
							handler.onFailed(result);
						}
					}
				});
			}
		}.start();
	}

	private interface ReplyHandler {
		void onReply(JSONObject reply);

		void onFailed(Integer code);
	}
}
