/*
 * Coordinates one client's session in a voice channel. It holds the login data, the joined
 * channel, the member list and the talk state, and turns public actions such as join, mute, kick
 * and talk into calls on the shared VoiceServiceController. dispatchMessage takes an integer code
 * and a payload, updates state on the caller's thread, and posts listener callbacks to the main
 * looper. init must run before login, and login before joinChannel, because appKey, context, prefs
 * and loginInfo are set there. Per-channel room tokens are cached in SharedPreferences and
 * requested when the channel details are incomplete.
 */
package com.taldelor.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.crash.CrashReportConfig;
import com.taldelor.set.Globals;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChannelController {
	private VoiceServiceController connection;
	private String userId;
	/**
	 * Holds 1 while no channel is joined. Message 2 sets it, and message 1, message 4 for the
	 * local user and ErrorNetworkInvalid reset it to 1. Talk requests and most member events are
	 * ignored while it is 1.
	 */
	private int channelId;
	/**
	 * Set by leave(). The next ErrorNetworkInvalid clears it and returns after resetting state, so
	 * listeners get no onError for that report.
	 */
	boolean leaving = false;
	private boolean selfSilenced;
	private boolean selfMuted;
	private MemberType memberType;
	/**
	 * Keyed by user name. Per-member callbacks fire only for names present here when the posted
	 * Runnable runs.
	 */
	private Map<String, ChannelProtocol.UserState> members;
	/**
	 * Maps a user name to whether a talk start for that user has been reported. A key is present
	 * from a start event until the matching stop event.
	 */
	private Map<String, Boolean> talkingMembers;
	/**
	 * Records that the user asked to talk through requestTalk. updateTalkState starts or stops
	 * voice only while this is set.
	 */
	private boolean talkRequested;
	/**
	 * Whether the local user may speak, as last computed by updateTalkState.
	 */
	private boolean talking;
	private boolean wasTalking;
	/**
	 * Becomes true on message 0 and false on message 1 and on a network error. While it is false,
	 * server actions report ErrorNetworkInvalid instead of calling the connection.
	 */
	private boolean networkReady;
	private LoginInfo loginInfo;
	private ChannelObserver messageHandler;
	/**
	 * Token replies are matched against its channelId, and the admin and talk-mode actions read
	 * it, so those actions need a prior joinChannel.
	 */
	private LoginParams currentChannel;
	private TalkMode talkMode;
	/**
	 * True while a token request is outstanding. While it is set, errors arriving as message 999
	 * are not passed to listeners.
	 */
	private boolean tokenRequested;
	private Context context;
	private SharedPreferences prefs;
	private List<VoiChannelAPIListener> listeners;
	private String appKey;
	private Handler mainHandler;

	/**
	 * Starts outside any channel, in Freedom mode, as a Common member. appKey stays null until
	 * init, and most public actions do nothing until then.
	 */
	public ChannelController() {
		this.userId = "";
		this.channelId = 1;
		this.selfSilenced = false;
		this.selfMuted = false;
		this.talkMode = TalkMode.Freedom;
		this.memberType = MemberType.Common;
		this.members = new HashMap<String, ChannelProtocol.UserState>();
		this.talkingMembers = new HashMap<String, Boolean>();
		this.talkRequested = false;
		this.talking = false;
		this.wasTalking = false;
		this.networkReady = false;
		this.mainHandler = null;
		this.appKey = null;
		this.connection = VoiceServiceController.getInstance();
		this.messageHandler = new ChannelObserver(this, this.connection);
		this.tokenRequested = false;
		// Callbacks walk this list on the main thread while the app removes listeners from its own
		// threads (leaving a channel), so walks go over a copy.
		this.listeners = new CopyOnWriteArrayList<VoiChannelAPIListener>();
		// mainHandler was just set to null, so a Handler bound to the main looper is always
		// created here.
		if (null == this.mainHandler) {
			this.mainHandler = new Handler(Looper.getMainLooper());
		}
	}

	/**
	 * Without init this only logs. Otherwise it keeps loginInfo and gives the connection a
	 * ServerInfo; no channel is joined here. The fields are filled as written: serverAddress gets
	 * the app key, password gets the user id, channelPassword gets the device's secure android_id,
	 * and userName gets the package name.
	 */
	public void login(LoginInfo loginInfo) {
		if (this.appKey == null || this.context == null) {
			Log.e("VoiChannel", (new StringBuilder(
					"Cannot set LoginInfo appkey: ")).append(this.appKey)
					.append(" context: ").append(this.context).toString());
		} else {
			this.loginInfo = loginInfo;
			ChannelProtocol.ServerInfo serverinfo = new ChannelProtocol.ServerInfo();
			serverinfo.serverAddress = this.appKey;
			serverinfo.password = loginInfo.getUserId();
			serverinfo.channelPassword = Settings.Secure.getString(
					this.context.getContentResolver(), "android_id");
			serverinfo.channelName = "android";
			serverinfo.userName = this.context.getPackageName();
			this.connection.setRegistrationInfo(serverinfo);
		}
	}

	public boolean hasMember(String s) {
		return this.members.containsKey(s);
	}

	/**
	 * Sets appKey, which gates the public methods, and keeps the application context so the
	 * controller does not hold an Activity. It then opens the token preferences, starts crash
	 * reporting and connects the service with the observer.
	 */
	public void init(Context context, String s) {
		this.appKey = s;
		this.context = context.getApplicationContext();
		this.prefs = this.context.getSharedPreferences("room_token_config", 0);

		CrashReportConfig.getInstance(context).start();
		this.connection.connect(this.context, this.messageHandler);
		Log.d("VoiChannel", (new StringBuilder("init success appKey: "))
				.append(s).append(" context: ").append(this.context).toString());
	}

	/**
	 * The user may speak unless the mode is AdministratorOnly and the user is Common, and never
	 * while self-muted or silenced. For example, AdministratorOnly with a Common user gives false,
	 * and Freedom with a Common user who is not muted gives true.
	 */
	public void updateTalkState() {
		boolean flag = talking;
		talking = ((talkMode != TalkMode.AdministratorOnly || memberType != MemberType.Common)
				&& !selfMuted && !selfSilenced);
		connection.setCanSpeak(talking);
		// Voice is started or stopped only when the value flipped during a talk request. When it
		// turns false, the stop is also reported for the local user through message 9.
		if (flag != talking && talkRequested)
			if (talking)
				connection.startTalking();
			else {
				ChannelProtocol.VoiceManageType voicemanagetype = ChannelProtocol.VoiceManageType.ALSDKVoiceManageStopTalking;
				connection.handleVoiceAction(voicemanagetype);
				notifyStopTalking();
			}
	}

	/**
	 * Marks leaving before disconnecting, so the later ErrorNetworkInvalid is not reported. It
	 * then runs message 1 directly, which clears networkReady, resets channelId and posts
	 * onExit(true).
	 */
	public void leave() {
		if (appKey != null) {
			this.leaving = true;
			connection.disconnect();
			dispatchMessage(1, null);
		}
	}

	/**
	 * Throws if login was never called. Complete details connect at once. Otherwise a valid cached
	 * token fills them in before connecting. Failing both, a token is requested and the connect
	 * happens in onCreateToken.
	 */
	public void joinChannel(LoginParams channeldetails) {
		if (loginInfo == null)
			throw new NullPointerException("LoginInfo is null");
		currentChannel = channeldetails;
		tokenRequested = false;
		// When already in a channel whose id differs from the new details' parentId, any active
		// talk is stopped before switching.
		if (channelId != 1 && currentChannel.parentId != channelId)
			stopTalk();
		if (isChannelComplete(channeldetails)) {
			connection.connectChannel(currentChannel, loginInfo);
		} else if (hasValidToken(currentChannel.channelId)) {
			applyToken(currentChannel, loadToken(channeldetails.channelId));
			connection.connectChannel(currentChannel, loginInfo);
		} else {
			requestToken(currentChannel);
		}
		// The log labels flags as port and quality as udpPort.
		Globals.logDebug(this, (new StringBuilder("login channel "))
				.append(channeldetails.name).append(" port: ")
				.append(channeldetails.flags).append(" udpPort: ")
				.append(channeldetails.quality).toString());
	}

	/**
	 * A cached token counts as valid only if its name is non-empty and its flags, quality and
	 * parentId are all positive. Its expired flag is not read here.
	 */
	private boolean hasValidToken(int i) {
		RoomToken roomtoken = loadToken(i);
		boolean flag;
		if (roomtoken != null) {
			String s = roomtoken.getName();
			int j = roomtoken.getFlags();
			int k = roomtoken.getQuality();
			if (!TextUtils.isEmpty(s) && j > 0 && k > 0 && roomtoken.getParentId() > 0)
				flag = true;
			else
				flag = false;
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * Overwrites the four connection fields of the details in place, so currentChannel carries
	 * them into connectChannel. A null details object is skipped, but roomtoken must not be null.
	 */
	private void applyToken(LoginParams channeldetails, RoomToken roomtoken) {
		if (channeldetails != null) {
			channeldetails.name = roomtoken.getName();
			channeldetails.flags = roomtoken.getFlags();
			channeldetails.quality = roomtoken.getQuality();
			channeldetails.parentId = roomtoken.getParentId();
		}
	}

	/**
	 * Uses the same four-field rule as hasValidToken. For example, name "a" with flags 1, quality
	 * 1 and parentId 0 gives false, so joinChannel falls back to the token cache.
	 */
	private boolean isChannelComplete(LoginParams channeldetails) {
		boolean flag;
		if (channeldetails != null && !TextUtils.isEmpty(channeldetails.name)
				&& channeldetails.flags > 0 && channeldetails.quality > 0
				&& channeldetails.parentId > 0)
			flag = true;
		else
			flag = false;

		return flag;
	}

	/**
	 * A missing or empty preference entry gives null, and any other stored string is parsed by
	 * RoomToken.
	 */
	private RoomToken loadToken(int i) {
		String s = prefs.getString(tokenKey(i), "");
		RoomToken roomtoken;
		if (TextUtils.isEmpty(s))
			roomtoken = null;
		else
			roomtoken = new RoomToken(s);
		return roomtoken;
	}

	/**
	 * Returns true only when the current channel's cached token is marked expired; it then drops
	 * that token and requests a new one. In every other case with a channel it still drops the
	 * cached token and returns false. After that, a join with incomplete details has to request a
	 * new token.
	 */
	public boolean refreshToken() {
		boolean flag;
		if (currentChannel != null && isTokenExpired(currentChannel.channelId)) {
			Globals.logDebug(this, "token expired");
			removeToken(currentChannel.channelId);
			requestToken(currentChannel);
			flag = true;
		} else {
			if (currentChannel != null)
				removeToken(currentChannel.channelId);
			flag = false;
		}
		return flag;
	}

	/**
	 * Drops the current channel's cached token so the next joinChannel cannot reuse it.
	 */
	public void handleTokenInvalid() {
		Globals.logError(this, "onTokenInvalid");
		if (currentChannel != null) {
			removeToken(currentChannel.channelId);
		}
	}

	/**
	 * Needs currentChannel to be set, since its channelId is read without a null check. Replies
	 * for another channel are ignored. A reply missing any of the four fields is reported as
	 * ErrorUnknown; otherwise it is cached, applied and used to connect.
	 */
	public void onCreateToken(String data) {
		Globals.logDebug(this, (new StringBuilder("onCreateToken: "))
				.append(data).toString());
		tokenRequested = false;
		RoomToken roomToken = new RoomToken(data);
		if (roomToken.getChannelId() == currentChannel.channelId)
			if (TextUtils.isEmpty(roomToken.getName()) || roomToken.getFlags() <= 0
					|| roomToken.getQuality() <= 0 || roomToken.getParentId() <= 0) {
				dispatchMessage(999,
						ErrorType.ErrorUnknown);
			} else {
				saveToken(roomToken);
				applyToken(currentChannel, roomToken);
				connection.connectChannel(currentChannel, loginInfo);
			}
	}

	/**
	 * Lets message 999 reach listeners again.
	 */
	public void clearTokenRequest() {
		this.tokenRequested = false;
	}

	/**
	 * Stores the encoded token under tokenKey. commit writes synchronously, so the following
	 * loadToken sees the entry.
	 */
	private void saveToken(RoomToken roomToken) {
		if (roomToken != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(tokenKey(roomToken.getChannelId()), roomToken.encode());
			editor.commit();
		}
	}

	/**
	 * Sets tokenRequested so that errors are held back until onCreateToken or clearTokenRequest
	 * resets it. The channel id is sent as a decimal string through modifyUserName.
	 */
	private void requestToken(LoginParams channeldetails) {
		this.currentChannel = channeldetails;
		Globals.logDebug(this, (new StringBuilder("create token with serverID "))
				.append(channeldetails.channelId).append(" channelID ")
				.append(channeldetails.parentId).append(" roomID ")
				.append(channeldetails.maxUsers).toString());
		this.tokenRequested = true;
		this.connection.modifyUserName((new StringBuilder()).append(
				channeldetails.channelId).toString());
	}

	/**
	 * Rewrites the stored token with its expired flag set. Message 0 calls this for the current
	 * channel, so after a connect a later refreshToken will request a new token.
	 */
	private void markTokenExpired(int channelId) {
		RoomToken token = loadToken(channelId);
		if (token != null) {
			token.setExpired(true);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(tokenKey(channelId), token.encode());
			editor.commit();
		}
	}

	private void removeToken(int i) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(tokenKey(i));
		editor.commit();
	}

	private boolean isTokenExpired(int channelId) {
		RoomToken roomToken = loadToken(channelId);
		return roomToken != null && roomToken.isExpired();
	}

	/**
	 * For example, app key "k" and channel 7 give "k_7". String.valueOf turns a null appKey into
	 * "null".
	 */
	private String tokenKey(int channelId) {
		return (new StringBuilder(String.valueOf(appKey))).append("_")
				.append(channelId).toString();
	}

	/**
	 * With the network ready, this rejoins only when in a channel and stops any talk first.
	 * Without the network it reports ErrorNetworkInvalid.
	 */
	public void reconnect() {
		if (appKey != null) {
			if (!networkReady) {
				dispatchMessage(
						999,
						ErrorType.ErrorNetworkInvalid);
			} else if (channelId != 1) {
				stopTalk();
				connection.joinChannel();
			}
		}
	}

	/**
	 * Like the other member actions, this does nothing before init and reports ErrorNetworkInvalid
	 * without the network. Otherwise it sends a UserState that carries only the name. Kick, mute
	 * and unmute pass 0 as the channel, and the admin actions pass currentChannel.channelId.
	 */
	public void kickMember(String userName) {
		if (appKey != null) {
			if (!networkReady) {
				dispatchMessage(
						999,
						ErrorType.ErrorNetworkInvalid);
			} else {
				ChannelProtocol.UserState userstate = new ChannelProtocol.UserState();
				userstate.userName = userName;
				connection
						.executeMemberAction(
								ChannelProtocol.ChannelManageType.ALSDKChannelManageKickMember,
								0L, userstate);
			}
		}
	}

	/**
	 * If speaking is already allowed, talking starts now. Otherwise only the request is recorded,
	 * and updateTalkState starts talking once permission arrives.
	 */
	public void requestTalk() {
		if (appKey != null && channelId != 1) {
			if (!networkReady) {
				dispatchMessage(999,
						ErrorType.ErrorNetworkInvalid);
			} else {
				if (talking)
					connection.startTalking();
				talkRequested = true;
			}
		}
	}

	/**
	 * The stop voice action is sent even when no talk was active. The local stop is reported only
	 * if a talk had been both requested and allowed.
	 */
	public void stopTalk() {
		if (appKey != null && channelId != 1) {
			if (!networkReady) {
				dispatchMessage(999,
						ErrorType.ErrorNetworkInvalid);
			} else {
				ChannelProtocol.VoiceManageType voicemanagetype = ChannelProtocol.VoiceManageType.ALSDKVoiceManageStopTalking;
				connection.handleVoiceAction(voicemanagetype);
				if (talking && talkRequested)
					notifyStopTalking();
				talkRequested = false;
			}
		}
	}

	/**
	 * Stops the connection, then runs message 9 for the local user. That updates talkingMembers
	 * and notifies listeners if the user was listed there.
	 */
	private void notifyStopTalking() {
		connection.stopTalking();
		ChannelProtocol.UserState userstate = new ChannelProtocol.UserState();
		userstate.userName = userId;
		dispatchMessage(9,
				userstate);
	}

	public void modifyUserInformationList(String as[]) {
		if (appKey != null) {
			if (!networkReady) {
				dispatchMessage(
						999,
						ErrorType.ErrorNetworkInvalid);
			} else {
				connection.modifyUserInformationList(as);
			}
		}
	}

	public void unmuteMember(String userName) {
		if (appKey != null) {
			if (!networkReady) {
				dispatchMessage(
						999,
						ErrorType.ErrorNetworkInvalid);
			} else {
				ChannelProtocol.UserState userstate = new ChannelProtocol.UserState();
				userstate.userName = userName;
				connection
						.executeMemberAction(
								ChannelProtocol.ChannelManageType.ALSDKChannelManageMakeMemberUnMute,
								0L, userstate);
			}
		}
	}

	public void muteMember(String userName) {
		if (appKey != null) {
			if (!networkReady) {
				dispatchMessage(
						999,
						ErrorType.ErrorNetworkInvalid);
			} else {
				ChannelProtocol.UserState userstate = new ChannelProtocol.UserState();
				userstate.userName = userName;
				connection
						.executeMemberAction(
								ChannelProtocol.ChannelManageType.ALSDKChannelManageMakeMemberMute,
								0L, userstate);
			}
		}
	}

	/**
	 * Sets each entry to isTalking and posts a start or stop callback only for entries whose value
	 * changed. The callback fires only if the name is still in members when the Runnable runs.
	 */
	private void notifyTalkingChanged(final boolean isTalking) {
		Map.Entry<String, Boolean> entry;
		for (Iterator<Map.Entry<String, Boolean>> i = talkingMembers.entrySet()
				.iterator(); i.hasNext();) {
			entry = i.next();
			if (entry.getValue() != isTalking) {
				entry.setValue(isTalking);
				final String memberId = entry.getKey();
				mainHandler.post(new Runnable() {

							@Override
							public void run() {
								if (null != listeners) {
									Iterator<VoiChannelAPIListener> it = null;
									VoiChannelAPIListener listener = null;
									it = listeners.iterator();
									while (it.hasNext()) {
										listener = it.next();
										if (members.containsKey(memberId)) {
											if (isTalking) {
												listener.onStartTalking(memberId);
											} else {
												listener.onStopTalking(memberId);
											}
										}
										listener = null;
									}
								}
							}
						});
			}
		}

	}

	/**
	 * Sets selfMuted before the voice action, then passes false so that every tracked talker
	 * flagged true is reported as stopped.
	 */
	public void muteSelf() {
		if (appKey != null) {
			if (!networkReady)
				dispatchMessage(
						999,
						ErrorType.ErrorNetworkInvalid);
			else {
				selfMuted = true;
				ChannelProtocol.VoiceManageType voicemanagetype = ChannelProtocol.VoiceManageType.ALSDKVoiceManageSelfMuteAndDeaf;
				connection.handleVoiceAction(voicemanagetype);
				notifyTalkingChanged(!selfMuted);

			}
		}
	}

	/**
	 * Passes true, so talkers recorded as false while muted, as message 10 does, are now reported
	 * with onStartTalking.
	 */
	public void unmuteSelf() {
		if (appKey != null) {
			if (!networkReady)
				dispatchMessage(
						999,
						ErrorType.ErrorNetworkInvalid);
			else {
				selfMuted = false;
				ChannelProtocol.VoiceManageType voicemanagetype = ChannelProtocol.VoiceManageType.ALSDKVoiceManageSelfUnMuteAndDeaf;
				connection.handleVoiceAction(voicemanagetype);
				notifyTalkingChanged(!selfMuted);

			}
		}
	}

	public void elevateAdmin(String userName) {
		if (appKey != null) {
			if (!networkReady) {
				dispatchMessage(
						999,
						ErrorType.ErrorNetworkInvalid);
			} else {
				ChannelProtocol.UserState userstate = new ChannelProtocol.UserState();
				userstate.userName = userName;
				connection
						.executeMemberAction(
								ChannelProtocol.ChannelManageType.ALSDKChannelManageElevateAdmin,
								currentChannel.channelId, userstate);
			}
		}
	}

	public void cancelAdmin(String userName) {
		if (appKey != null) {
			if (!networkReady) {
				dispatchMessage(
						999,
						ErrorType.ErrorNetworkInvalid);
			} else {
				ChannelProtocol.UserState userstate = new ChannelProtocol.UserState();
				userstate.userName = userName;
				connection
						.executeMemberAction(
								ChannelProtocol.ChannelManageType.ALSDKChannelManageCancelAdmin,
								currentChannel.channelId, userstate);
			}
		}
	}

	/**
	 * Only sends the request. The local talkMode changes when message 12 arrives, and values other
	 * than AdministratorOnly and Freedom send nothing.
	 */
	public void setTalkMode(TalkMode talkmode) {
		if (appKey != null) {
			if (!networkReady)
				dispatchMessage(
						999,
						ErrorType.ErrorNetworkInvalid);
			else if (talkmode == TalkMode.AdministratorOnly)
				connection
						.executeMemberAction(
								ChannelProtocol.ChannelManageType.ALSDKChannelManageAdminTalk,
								currentChannel.channelId, null);
			else if (talkmode == TalkMode.Freedom)
				connection
						.executeMemberAction(
								ChannelProtocol.ChannelManageType.ALSDKChannelManageFreedomTalk,
								currentChannel.channelId, null);
		}
	}

	/**
	 * Null listeners and duplicates are ignored.
	 */
	public void addListener(VoiChannelAPIListener listener) {
		synchronized (this) {
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
			return;
		}
	}

	/**
	 * Returns true only when the listener was registered and the list reports it removed.
	 */
	public boolean removeListener(VoiChannelAPIListener listener) {
		synchronized (this) {
			boolean flag = false;
			if (listener != null && listeners.contains(listener))
				flag = listeners.remove(listener);
			return flag;
		}
	}

	public boolean clearListeners() {
		synchronized (this) {
			listeners.clear();
			return true;
		}
	}

	/**
	 * Invoked once per listener, so the first call removes the entry, and later listeners are
	 * still told because the caller checks members rather than talkingMembers.
	 */
	private void notifyStopTalkingMember(VoiChannelAPIListener listener, String s) {
		if (listener != null)
			listener.onStopTalking(s);
		talkingMembers.remove(s);
	}

	/**
	 * State changes happen synchronously on the caller's thread. Callbacks are posted, so they see
	 * members and other fields as they are when each Runnable runs, not when the message arrived.
	 */
	public void dispatchMessage(int what, final Object data) {
		Globals.logDebug(this, (new StringBuilder("dispatchMessage: ")).append(
				what).toString());
		switch (what) {
		case 0:
			// Needs loginInfo and currentChannel to be set. It takes the user id from loginInfo,
			// sends the nickname, and marks the current channel's token expired.
			networkReady = true;
			userId = loginInfo.getUserId();
			connection.modifyUserInformation(loginInfo.getNickname());
			markTokenExpired(currentChannel.channelId);
			break;

		case 1:
			networkReady = false;
			channelId = 1;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listeners != null) {// 如果还有人在听的话
						Iterator<VoiChannelAPIListener> it = null;
						VoiChannelAPIListener listener = null;
						it = listeners.iterator();
						while (it.hasNext()) {
							listener = it.next();
							listener.onExit(true);
							listener = null;
						}
					}
				}
			});
			break;
		case 2:
			// The payload is the joined channel id as an Integer. Members are reset to just the
			// local user, so per-member callbacks treat that user as present.
			channelId = ((Integer) data).intValue();
			members.clear();
			ChannelProtocol.UserState userstate = new ChannelProtocol.UserState();
			userstate.userName = userId;
			members.put(userId, userstate);
			talkingMembers.clear();
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listeners != null) {// 如果还有人在听的话
						Iterator<VoiChannelAPIListener> it = null;
						VoiChannelAPIListener listener = null;
						it = listeners.iterator();
						while (it.hasNext()) {
							listener = it.next();
							listener.onJoinChannel(true);
							listener = null;
						}
					}
				}
			});

			break;

		case 3:// * 用户加入频道
			if (channelId != 1)
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listeners != null) {// 如果还有人在听的话
							Iterator<VoiChannelAPIListener> it = null;
							VoiChannelAPIListener listener = null;
							it = listeners.iterator();
							// Computed once before the loop, so every listener is told even though
							// the first pass already stores the member. The local user is stored
							// but never announced.
							boolean joinedIsNew = !members.containsKey(((ChannelProtocol.UserState) data).userName);
							while (it.hasNext()) {
								listener = it.next();
								ChannelProtocol.UserState member = (ChannelProtocol.UserState) data;

								if (joinedIsNew) {
									members.put(member.userName, member);
									if (!userId.equals(member.userName)){
										listener.onGetChannelMember(member.userName);
									}
								} else {
									return;
								}
							}
						}
					}
				});
			break;

		case 4:// * 用户退出
			ChannelProtocol.UserState userstate2 = (ChannelProtocol.UserState) data;
			// When the local user leaves, any talk is stopped and the session falls back to
			// no-channel defaults with members emptied. The posted Runnable then sends
			// onExitChannel.
			if (userstate2.userName.equals(userId)) {
				if (talkRequested)
					stopTalk();
				channelId = 1;
				selfSilenced = false;
				talkRequested = false;
				talkMode = TalkMode.Freedom;
				memberType = MemberType.Common;
				talking = false;
				members.clear();
			}

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listeners != null) {// 如果还有人在听的话
						Iterator<VoiChannelAPIListener> it = null;
						VoiChannelAPIListener listener = null;
						it = listeners.iterator();
						// Presence is checked when the Runnable runs. For other users,
						// onRemoveChannelMember fires only if they were still listed.
						boolean leftIsPresent = members.containsKey(((ChannelProtocol.UserState) data).userName);
						while (it.hasNext()) {
							listener = it.next();
							ChannelProtocol.UserState member = (ChannelProtocol.UserState) data;

							if (member.userName.equals(userId)) {

								listener.onExitChannel(true);
							} else {
								if (leftIsPresent) {
									members.remove(member.userName);
									listener.onRemoveChannelMember(member.userName);
								}
							}

						}
					}
				}
			});

			break;

		case 5:
			if (channelId != 1) {
				final ChannelProtocol.UserState userstate1 = (ChannelProtocol.UserState) data;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listeners != null) {// 如果还有人在听的话
							Iterator<VoiChannelAPIListener> it = null;
							VoiChannelAPIListener listener = null;
							it = listeners.iterator();
							while (it.hasNext()) {
								listener = it.next();
								if (members
										.containsKey(userstate1.userName)) {
									listener.onSilencedStateChanged(true,
											userstate1.userName);
								}
							}
						}
					}
				});
				// Silencing the local user can revoke speaking, and updateTalkState then stops any
				// active voice.
				if (userstate1.userName.equals(userId)) {
					selfSilenced = true;
					updateTalkState();
				}
			}
			break;

		case 6:// * 取消消音
			if (channelId != 1) {
				final ChannelProtocol.UserState userstate1 = (ChannelProtocol.UserState) data;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listeners != null) {// 如果还有人在听的话
							Iterator<VoiChannelAPIListener> it = null;
							VoiChannelAPIListener listener = null;
							it = listeners.iterator();
							while (it.hasNext()) {
								listener = it.next();
								if (members
										.containsKey(userstate1.userName)) {
									listener.onSilencedStateChanged(false,
											userstate1.userName);
								}

							}
						}
					}
				});
				// Lifting the silence can restore speaking, which restarts voice if a talk was
				// requested.
				if (userstate1.userName.equals(userId)) {
					selfSilenced = false;
					updateTalkState();
				}
			}
			break;

		case 7:// * 闭麦
			ChannelProtocol.UserState userstate5 = (ChannelProtocol.UserState) data;
			// Only the local user's mute event reaches listeners. selfMuted is not changed here;
			// updateTalkState recomputes from the current flags.
			if (userstate5.userName.equals(userId)) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listeners != null) {// 如果还有人在听的话
							Iterator<VoiChannelAPIListener> it = null;
							VoiChannelAPIListener listener = null;
							it = listeners.iterator();
							while (it.hasNext()) {
								listener = it.next();
								listener.onMuteStateChanged(true);
							}
						}

					}
				});
				updateTalkState();

			}
			break;

		case 8:// * 取消闭麦
			ChannelProtocol.UserState userstate6 = (ChannelProtocol.UserState) data;
			if (userstate6.userName.equals(userId)) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listeners != null) {// 如果还有人在听的话
							Iterator<VoiChannelAPIListener> it = null;
							VoiChannelAPIListener listener = null;
							it = listeners.iterator();
							while (it.hasNext()) {
								listener = it.next();
								listener.onMuteStateChanged(false);
							}
						}

					}
				});
				updateTalkState();
			}
			break;

		case 9:// * 用户发言结束
			if (channelId != 1) {
				final ChannelProtocol.UserState user = (ChannelProtocol.UserState) data;
				String s4 = user.userName;
				// Only a listed talker's stop is handled. While self-muted, only the local user's
				// stop is reported, and the entry is removed before the callback is posted.
				if (talkingMembers.containsKey(s4)) {
					talkingMembers.remove(s4);
					if (!selfMuted || s4.equals(userId)) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (listeners != null) {
									// 如果还有人在听的话
									Iterator<VoiChannelAPIListener> it = null;
									VoiChannelAPIListener listener = null;
									it = listeners.iterator();
									while (it.hasNext()) {
										listener = it.next();
										if (members
												.containsKey(user.userName)) {
											notifyStopTalkingMember(listener,
													user.userName);
										}
									}
								}
							}
						});
					}
				}
			}
			break;

		case 10:// * 用户发言开始
			if (channelId != 1) {
				final ChannelProtocol.UserState user = (ChannelProtocol.UserState) data;
				String s3 = user.userName;
				// The first start for a name records it. While self-muted it is stored as false
				// with no callback, and unmuteSelf later reports it. For example, while muted, "b"
				// starts and the map holds {b=false}; unmuteSelf then sends onStartTalking("b").
				if (!talkingMembers.containsKey(s3)) {
					talkingMembers.put(s3, true);
					if (selfMuted) {
						talkingMembers.put(s3, false);
					} else {
						if (s3.equals(userId)) {
							// The local start is dropped when speaking is not allowed. break
							// leaves the whole switch without posting a callback.
							if (!talking) {
								talkingMembers.remove(userId);
								break;
							} else {
								ChannelProtocol.VoiceManageType voicemanagetype1 = ChannelProtocol.VoiceManageType.ALSDKVoiceManageStartTalking;
								connection.handleVoiceAction(voicemanagetype1);
							}
						}
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (listeners != null) {
									// 如果还有人在听的话
									Iterator<VoiChannelAPIListener> it = null;
									VoiChannelAPIListener listener = null;
									it = listeners.iterator();
									while (it.hasNext()) {
										listener = it.next();
										if (members
												.containsKey(user.userName)) {
											listener.onStartTalking(user.userName);
										}
									}
								}
							}
						});
					}
				}
			}
			break;

		case 11:// * 收到频道成员等级标识
			if (channelId != 1) {
				// The payload maps user names to MemberType. The local type is taken from it, then
				// talk state is recomputed, because a Common member cannot speak under
				// AdministratorOnly.
				final Map<String, MemberType> memberTypes = (Map<String, MemberType>) data;
				if (memberTypes.containsKey(userId))
					memberType = memberTypes.get(userId);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listeners != null) {// 如果还有人在听的话
							Iterator<VoiChannelAPIListener> it = null;
							VoiChannelAPIListener listener = null;
							it = listeners.iterator();
							while (it.hasNext()) {
								listener = it.next();
								listener.notifyChannelMemberTypes(memberTypes);
							}
						}
					}
				});
				wasTalking = talking;
				updateTalkState();
			}
			break;

		case 12:// * 收到更新声音模式
			if (channelId != 1) {
				// The new mode can grant or revoke speaking, so talk state is recomputed after
				// listeners are queued.
				talkMode = (TalkMode) data;
				if (talkMode == TalkMode.AdministratorOnly) {
					MemberType membertype = MemberType.Common;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listeners != null) {// 如果还有人在听的话
							Iterator<VoiChannelAPIListener> it = null;
							VoiChannelAPIListener listener = null;
							it = listeners.iterator();
							while (it.hasNext()) {
								listener = it.next();
								listener.notifyChannelTalkMode((TalkMode) data);
							}
						}
					}
				});
				wasTalking = talking;
				updateTalkState();
			}
			break;

		case 13:
			if (channelId != 1) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listeners != null) {// 如果还有人在听的话
							Iterator<VoiChannelAPIListener> it = null;
							VoiChannelAPIListener listener = null;
							it = listeners.iterator();
							while (it.hasNext()) {
								listener = it.next();
								listener.onGetUserNickname((Map<String, String>) data);
							}
						}
					}
				});
			}
			break;

		case 14:
		{
			// Removal is reported only for the channel currently joined. An id that does not match
			// is just logged.
			int j1 = ((Integer) data).intValue();
			if (j1 != channelId) {
				Globals.logError(this, (new StringBuilder(
						"channelid is wrong : ")).append(j1).append(" cur: ")
						.append(channelId).toString());
			} else {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listeners != null) {// 如果还有人在听的话
							Iterator<VoiChannelAPIListener> it = null;
							VoiChannelAPIListener listener = null;
							it = listeners.iterator();
							while (it.hasNext()) {
								listener = it.next();
								listener.onChannelRemoved();
							}
						}
					}
				});
			}
		}
			break;

		case 999: {
			final ErrorType errortype = (ErrorType) data;
			// A network error resets all session state. If leave caused it, listeners are not
			// told.
			if (errortype == ErrorType.ErrorNetworkInvalid) {
				userId = "";
				channelId = 1;
				talkMode = TalkMode.Freedom;
				memberType = MemberType.Common;
				networkReady = false;
				selfSilenced = false;
				selfMuted = false;
				talkRequested = false;
				members.clear();
				talking = false;
				if (leaving) {
					leaving = false;
					return;
				}
			}
			// By operator precedence this reads tokenRequested || (state == 4 && refreshToken()).
			// refreshToken runs only in state 4, and the error is held back while a token request
			// is pending or has just been started.
			if (tokenRequested
					|| connection.getService().getConnectionState() == 4
					&& refreshToken())
				return;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listeners != null) {// 如果还有人在听的话
						Iterator<VoiChannelAPIListener> it = null;
						VoiChannelAPIListener listener = null;
						it = listeners.iterator();
						while (it.hasNext()) {
							listener = it.next();
							listener.onError(errortype);
						}
					}
				}
			});
		}

		}

	}
}
