/*
 * Singleton front end that binds to AiLiaoService and forwards channel, member and voice commands
 * to it. connect stores the context and observer, hands the observer to a ChannelRequester and
 * binds the service. The connection callback later stores the service and registers the observer.
 * Methods that call service directly need that callback to have run, and the requester-based user
 * methods need setRegistrationInfo first. connectChannel instead starts the service with an intent
 * carrying the login data.
 */
package com.taldelor.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;

import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.set.Globals;

import java.util.Collections;
import java.util.LinkedList;

import org.json.JSONObject;

public class VoiceServiceController {
	/**
	 * Set up in the constructor; its connect callback fills service asynchronously after
	 * bindService.
	 */
	ServiceConnection connection;//当Activity与Service成功绑定时执行
	private ChannelObserver observer;// 语音服务观察者（监听者）
	private final ChannelRequester requester;// 频道请求处理器

	private AiLiaoService service;
	private static VoiceServiceController instance = null;

	/**
	 * Supplies the server, user and channel values read by connectChannel and the requester
	 * methods; null until setRegistrationInfo is called.
	 */
	private ChannelProtocol.ServerInfo registrationInfo;
	private Context context;

	/**
	 * Audio mode captured on the first setSpeakerphone call that has a context; -1 means not yet
	 * captured.
	 */
	private int savedAudioMode;

	public void setRegistrationInfo(ChannelProtocol.ServerInfo param) {
		this.registrationInfo = param;
	}

	private VoiceServiceController() {
		savedAudioMode = -1;
		requester = new ChannelRequester(this);
		/*
		 * ServiceConnection接口，
		 * 绑定成功时执行onServiceConnected()方法，
		 * 非正常断开时调用onServiceDisconnected()方法。
		 */
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName cn, IBinder binder) {
				// Runs after bindService succeeds and registers the observer that connect stored
				// before binding.
				AiLiaoService service = ((AiLiaoService.LocalBinder) binder).getService();
				VoiceServiceController.this.service = service;
				VoiceServiceController.this.service.registerObserver(observer);
			}

			@Override
			public void onServiceDisconnected(ComponentName cn) {
				// Unregisters before clearing the field, so the same service instance drops the
				// observer.
				VoiceServiceController.this.service.unregisterObserver(observer);
				VoiceServiceController.this.service = null;
			}
		};
	}

	/**
	 * Creates the controller on the first call and returns that same object afterwards.
	 */
	public static VoiceServiceController getInstance() {
		if (VoiceServiceController.instance == null) {
			VoiceServiceController.instance = new VoiceServiceController();
		}
		return VoiceServiceController.instance;
	}

	public void connect(Context context, ChannelObserver observer) {
		this.context = context;
		this.observer = observer;
		this.requester.setObserver(observer);
		Intent intent = new Intent(context, AiLiaoService.class);
		// Binding is asynchronous: service stays null until onServiceConnected runs, so calls that
		// use it right after connect have no service yet.
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		setSpeakerphone(true);
	}

	public void setSpeakerphone(boolean speakerPhone)  // 切换扬声器、听筒
	{
		// Before connect there is no context to reach the AudioManager, so the call does nothing.
		if (context == null) {
			return;
		}
		AudioManager rAudioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Captures the mode only once, so speaker mode restores the original. Example: NORMAL is
		// saved, earpiece switches to MODE_IN_CALL, and a later speaker call sets NORMAL again.
		if (savedAudioMode == -1) {
			savedAudioMode = rAudioMgr.getMode();
		}
		if (speakerPhone) {
			rAudioMgr.setSpeakerphoneOn(true);
			rAudioMgr.setMode(savedAudioMode);
		} else {
			rAudioMgr.setSpeakerphoneOn(false);
			rAudioMgr.setMode(AudioManager.MODE_IN_CALL);
		}
	}

	public void setCanSpeak(boolean canSpeak) {
		// Atomically replaces the flag on the bound service and discards the previous value; needs
		// a bound service.
		service.bCanSpeak.getAndSet(canSpeak);
	}

	public void modifyUserInformation(String nickname) {
		Globals.logError(this, "SDKModifyUserInformation:   " + nickname);
		// Only this method checks for missing registration info; it logs and returns.
		if (registrationInfo == null) {
			Globals.logError(this, "reg info is null");
			return;
		}
		requester.requestModifyUserInformation(registrationInfo.serverAddress, registrationInfo.password,
				registrationInfo.userName, registrationInfo.channelName,
				nickname);
	}

	public void connectChannel(LoginParams chl, LoginInfo info) {
		String password = null;// 密码
		// The JSON text becomes the PASSWORD extra. Its keys are filled from registrationInfo and
		// chl fields exactly as mapped below, and a null description is written as an empty
		// string.
		JSONObject jo = new JSONObject();
		try {
			jo.put("appKey", registrationInfo.serverAddress);
			jo.put("voichannel_pwd",chl.description == null ? "": chl.description);
			jo.put("platform", registrationInfo.channelName);
			jo.put("packageName", registrationInfo.userName);
			jo.put("mobileId", this.registrationInfo.channelPassword);
			jo.put("roomId", chl.maxUsers);

			jo.put("serverId", chl.channelId);
			jo.put("version", "1.2");
			password = jo.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Uses startService rather than the binding, so this needs only the context from connect.
		// The CHANNEL_PASSWORD extra carries description unchanged, possibly null.
		Intent ichannel = new Intent(context, AiLiaoService.class);
		ichannel.setAction("client.action.CONNECT");
		ichannel.putExtra("client.extra.USERNAME", info.getUserId());
		ichannel.putExtra("client.extra.PASSWORD", password);
		ichannel.putExtra("client.extra.HOST", chl.name);
		ichannel.putExtra("client.extra.PORT", chl.flags);
		ichannel.putExtra("client.extra.UDP_PORT", chl.quality);
		ichannel.putExtra("client.extra.KEYSTORE_FILE", "");
		ichannel.putExtra("client.extra.KEYSTORE_PASSWORD", "");
		ichannel.putExtra("clien.extra.CHANNEL_ID", chl.parentId);
		ichannel.putExtra("clien.extra.CHANNEL_PASSWORD", chl.description);

		context.startService(ichannel);
	}

	public void startTalking() {
		service.startTalking();
	}

	public void stopTalking() {
		service.stopTalking();
	}

	public void modifyUserInformationList(String[] robots) {
		LinkedList<String> users = new LinkedList<String>();
		// Copies the names into a list in array order for the requester.
		Collections.addAll(users, robots);
		requester.requestModifyUserInformationList(registrationInfo.serverAddress, registrationInfo.password,
				registrationInfo.userName, registrationInfo.channelName, users);
	}

	public void joinChannel() {
		service.joinChannel(1, null);
	}

	public void modifyUserName(String newUserName) {
		requester.requestModifyUserName(registrationInfo.serverAddress, newUserName,
				registrationInfo.userName, registrationInfo.channelName);
	}

	/**
	 * Each case uses person.userName except the two talk-mode cases, which ignore person; unlisted
	 * types fall to default and do nothing.
	 */
	public void executeMemberAction(ChannelProtocol.ChannelManageType operation, long channelId, ChannelProtocol.UserState person) {
		switch (operation) {
		case ALSDKChannelManageKickMember: {
			String userName = person.userName;
			service.kickMember(userName);
			break;
		}
		case ALSDKChannelManageElevateAdmin:
			// Member types and talk modes are sent as enum ordinals, so reordering MemberType or
			// TalkMode constants changes the numbers sent to the service.
			service.changeUserType(person.userName,
					MemberType.Administrator.ordinal());
			break;
		case ALSDKChannelManageCancelAdmin:
			service.changeUserType(person.userName, MemberType.Common.ordinal());
			break;
		case ALSDKChannelManageMakeMemberMute: {
			service.makeMemberMute(person.userName);
			break;
		}
		case ALSDKChannelManageMakeMemberUnMute: {
			service.makeMemberUnMute(person.userName);
			break;
		}
		case ALSDKChannelManageMakeMemberDeaf: {
			service.makeMemberDeaf(person.userName);
			break;
		}
		case ALSDKChannelManageMakeMemberUndeaf: {
			service.makeMemberUnDeaf(person.userName);
			break;
		}
		case ALSDKChannelManageMakeMemberMuteAndDeaf: {
			service.makeMemberMuteAndDeaf(person.userName);
			break;
		}
		case ALSDKChannelManageMakeMemberUnMuteAndDeaf: {
			service.makeMemberUnMuteAndDeaf(person.userName);
			break;
		}
		case ALSDKChannelManageFreedomTalk:
			service.changeTalkMode(TalkMode.Freedom.ordinal());
			break;
		case ALSDKChannelManageAdminTalk:
			service.changeTalkMode(TalkMode.AdministratorOnly.ordinal());
			break;
		default:
			break;
		}
	}

	public void handleVoiceAction(ChannelProtocol.VoiceManageType param) {
		// Start and stop here toggle recording on the service, unlike startTalking and
		// stopTalking, which call the service's own talking methods. Values not matched below do
		// nothing.
		if (param == ChannelProtocol.VoiceManageType.ALSDKVoiceManageStartTalking)// 开始录音
		{
			service.setRecording(true);
		} else if (param == ChannelProtocol.VoiceManageType.ALSDKVoiceManageStopTalking) {
			service.setRecording(false);
		} else if (param == ChannelProtocol.VoiceManageType.ALSDKVoiceManageSelfDeaf) {
			service.selfDeaf();
		} else if (param == ChannelProtocol.VoiceManageType.ALSDKVoiceManageSelfUnDeaf) {
			service.selfUnDeaf();
		} else if (param == ChannelProtocol.VoiceManageType.ALSDKVoiceManageSelfMute) {
			service.selfMute();
		} else if (param == ChannelProtocol.VoiceManageType.ALSDKVoiceManageSelfUnMute) {
			service.selfUnMute();
		} else if (param == ChannelProtocol.VoiceManageType.ALSDKVoiceManageSelfMuteAndDeaf) {
			service.selfMuteAndDeaf();
		} else if (param == ChannelProtocol.VoiceManageType.ALSDKVoiceManageSelfUnMuteAndDeaf) {
			service.selfUnMuteAndDeaf();
		}
	}

	public void disconnect() {
		// Does nothing when no service is bound; the binding itself is left in place.
		if (service != null) {
			service.doConnectionDisconnect();
		}
	}

	public AiLiaoService getService() {
		// Null until onServiceConnected runs, and null again after onServiceDisconnected.
		return this.service;
	}

}
