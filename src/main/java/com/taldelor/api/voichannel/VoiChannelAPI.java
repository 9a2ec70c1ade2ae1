/*
 * Exposes one process-wide facade that forwards each call to a single ChannelController, which is
 * created along with the facade. init passes the context and app key to the controller, and
 * setLoginInfo passes the login to it. joinChannel turns an invite code into LoginParams before
 * asking the controller to join. startTalking and stopTalking also reset the shared
 * "monitor.single_voice_data_send" metric, which getCurrentVoiceTrafficSend reads back.
 */
package com.taldelor.api.voichannel;

import android.content.Context;
import android.util.Base64;

import com.taldelor.service.ChannelController;
import com.taldelor.service.LoginParams;
import com.taldelor.set.ErrorReporter;
import com.taldelor.set.MetricRegistry;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiChannelAPI {
	private static VoiChannelAPI instance = null;
	private ChannelController service;

	private VoiChannelAPI() {
		service = new ChannelController();
	}

	public static VoiChannelAPI getInstance() {
		if (instance == null) {
			instance = new VoiChannelAPI();
		}
		return instance;
	}

	public void init(Context context, String appKey) {
		service.init(context, appKey);
	}

	public void setHostAndPort(String ipOfHost, int port) {
		ErrorReporter.hostUrl = ipOfHost + ":" + port + "/respApi";
	}

	public void setLoginInfo(LoginInfo login) {
		service.login(login);
	}

	public void requestUserNickname(String[] userids) {
		service.modifyUserInformationList(userids);
	}

	public void exit() {
		service.leave();
	}

	@Deprecated
	public void joinChannel(final String code) {
		this.joinChannel(code, null);
	}

	/**
	 * The code must be Base64 of UTF-8 JSON holding integer serverId and roomId. desc may be null,
	 * which is what the deprecated overload passes.
	 */
	public void joinChannel(final String code, String desc) {
		String decode = "";
		try {
			decode = new String(Base64.decode(code.getBytes("utf-8"),
					Base64.DEFAULT), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// decode stays empty, so the JSON parse below fails and the error is dispatched
			e.printStackTrace();
		}
		try {
			JSONObject jsonObject = new JSONObject(decode);
			LoginParams params = new LoginParams();
			// serverId becomes channelId and roomId is stored in maxUsers; getInt throws
			// JSONException when a key is missing or cannot be read as a number.
			params.channelId = jsonObject.getInt("serverId");
			params.maxUsers = jsonObject.getInt("roomId");
			params.description = desc;
			// ip, port and udpPort are copied only when all three keys are present, otherwise
			// those params keep their defaults.
			if (jsonObject.has("ip") && jsonObject.has("port")
					&& jsonObject.has("udpPort")) {
				params.name = jsonObject.getString("ip");
				params.flags = jsonObject.getInt("port");
				params.quality = jsonObject.getInt("udpPort");
			}
			service.joinChannel(params);
		} catch (JSONException e) {
			e.printStackTrace();
			// Any parse failure, including an empty decode, is reported to listeners as code 999
			// with ErrorUnknown, and no join is attempted.
			service.dispatchMessage(999, ErrorType.ErrorUnknown);
		}

	}

	public void exitChannel() {
		// Leaving the channel goes through the controller's reconnect call, whereas exit calls
		// leave.
		service.reconnect();
	}

	public void kickMember(String userId) {
		service.kickMember(userId);
	}

	public void startTalking() {
		// Zeroes the send counter before talking, so the reading covers only the current talk.
		MetricRegistry.getMetric("monitor.single_voice_data_send").setValue(
				Long.valueOf(0));
		service.requestTalk();
	}

	public void stopTalking() {
		service.stopTalk();
		MetricRegistry.getMetric("monitor.single_voice_data_send").reset();
	}

	public long getCurrentVoiceTrafficSend() {
		Object value = MetricRegistry.getMetric("monitor.single_voice_data_send")
				.getValue();
		// Returns 0 when the metric holds no value; any non-null value must be a Long or the cast
		// throws.
		if (value == null) {
			return 0;
		} else {
			return ((Long) value).longValue();
		}
	}

	public void unsilence(String userId) {
		service.unmuteMember(userId);
	}

	public void silence(String userId) {
		service.muteMember(userId);
	}

	public void mute() {
		service.muteSelf();
	}

	public void restore() {
		service.unmuteSelf();
	}

	public void elevate(String userId) {
		service.elevateAdmin(userId);
	}

	public void demote(String userId) {
		service.cancelAdmin(userId);
	}

	public void setChannelTalkMode(TalkMode mode) {
		service.setTalkMode(mode);
	}

	public void addListener(VoiChannelAPIListener listener) {
		service.addListener(listener);
	}

	public boolean removeListener(VoiChannelAPIListener listener) {
		return service.removeListener(listener);
	}

	public boolean removeAllListeners() {
		return service.clearListeners();
	}
}
