/*
 * Mirrors the voice server's users and channels from JSON control messages and sends requests back
 * through the Connection. userState and userRemove become events only after serverSync, which
 * picks this user, channel and codec, and only for this user or members of this user's room;
 * earlier userState messages just fill the maps. Requests are flat JSON objects built by send, and
 * other users are addressed by the session id found from their name. The public request methods
 * read user or channel, so they need serverSync to have arrived first.
 */
package com.taldelor.service;

import android.content.Context;

import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.model.Channel;
import com.taldelor.model.User;
import com.taldelor.service.ChannelProtocol.ChannelInfo2;
import com.taldelor.service.ChannelProtocol.ErrorMsgType;
import com.taldelor.service.ChannelProtocol.LoginFailedReason;
import com.taldelor.service.ChannelProtocol.MessageType;
import com.taldelor.service.ChannelProtocol.PermissionDenyType;
import com.taldelor.service.ChannelProtocol.UserState;
import com.taldelor.set.Globals;
import com.taldelor.voice.AudioEngine;
import com.taldelor.voice.TalkStateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in state of one voice server connection: users by session id, their channels, and
 * this user. Server messages arrive on the connection thread through handleMessage and are
 * turned into ServerEventListener events; talk state changes go to the TalkStateListener and
 * voice datagrams to the AudioEngine. Channel 1 is the lobby, where a user is in no room.
 */
public class Session {
	/**
	 * Whether the server lets this user speak now: in a room, not muted, and allowed by the talk
	 * mode.
	 */
	public boolean canSpeak;

	/**
	 * The voice packet type the server uses; -1 until login completes.
	 */
	public int codec = -1;

	/**
	 * This user's current channel: set by serverSync and moved by each later userState that
	 * changes this user's channel; null before login.
	 */
	public Channel channel;

	/**
	 * This user's entry in users, chosen by the session id in serverSync; null until then, so any
	 * method reading user.session needs login to be complete.
	 */
	public User user;

	private final ServerEventListener events;
	private final TalkStateListener talkStateListener;
	private final Connection connection;
	private final AudioEngine audioEngine;

	/**
	 * Keyed by server session id; a concurrent map because the voice receive thread looks users up
	 * while the connection thread adds and removes them.
	 */
	private final Map<Integer, User> users = new ConcurrentHashMap<Integer, User>();
	/**
	 * getChannel creates one Channel per id and keeps it until release, so each id has a single
	 * object and channels can be compared with ==.
	 */
	private final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();

	/**
	 * Set when the server says the initial state is complete. User states before that are the
	 * starting picture and give no events.
	 */
	private boolean synced = false;
	/**
	 * This user's role, from the last memberTypes message that names this user; it feeds canSpeak.
	 */
	private MemberType memberType = MemberType.Common;
	/**
	 * Talk mode from the last talkMode message; under AdministratorOnly only an Administrator gets
	 * canSpeak.
	 */
	private TalkMode talkMode = TalkMode.Freedom;
	/**
	 * Volatile so the connection and voice threads see a release made from another thread.
	 */
	private volatile boolean released = false;

	public Session(ServerEventListener events, TalkStateListener talkStateListener, Connection connection, Context context,
			AudioEngine audioEngine) {
		this.events = events;
		this.talkStateListener = talkStateListener;
		this.connection = connection;
		this.audioEngine = audioEngine;
	}

	/**
	 * Scans every user instead of keeping per-channel lists; users with no channel yet are
	 * skipped, and a user with no name adds null.
	 */
	public List<String> getMemberNames(int channelId) {
		List<String> names = new ArrayList<String>();
		for (User u : users.values()) {
			if (u.channel != null && u.channel.id == channelId)
				names.add(u.name);
		}
		return names;
	}

	/**
	 * Speaking means the User's own talkMode field is non-zero; an unknown name gives false, and
	 * name must not be null.
	 */
	public boolean isSpeaking(String name) {
		User u = findUser(name);
		return u != null && u.talkMode != 0;
	}

	/**
	 * Only a request: the move takes effect when a userState arrives with this user's new channel,
	 * which fires the exit and join events.
	 */
	public void joinChannel(int channelId, String password) {
		send("join", "channel", channelId, "password", password);
	}

	/**
	 * State 1 starts talking and 0 (stopTalk) ends it.
	 */
	public void requestTalk() {
		send("talkState", "session", user.session, "state", 1);
	}

	public void stopTalk() {
		send("talkState", "session", user.session, "state", 0);
	}

	/**
	 * Incoming memberTypes messages are read as MemberType ordinals; an unknown name sends session
	 * -1.
	 */
	public void changeUserType(String name, int type) {
		send("memberType", "session", sessionOf(name), "memberType", type);
	}

	/**
	 * Targets this user's current channel; incoming talkMode values are read as TalkMode ordinals.
	 */
	public void changeTalkMode(int mode) {
		send("talkMode", "channel", channel.id, "mode", mode);
	}

	/**
	 * Sets the server-side muted flag; the self variants below use selfMuted and selfDeaf, which
	 * onUserState reports as a separate event kind.
	 */
	public void muteMember(int session) {
		send("userState", "session", session, "muted", true);
	}

	public void unmuteMember(int session) {
		send("userState", "session", session, "muted", false);
	}

	public void deafMember(int session) {
		send("userState", "session", session, "deaf", true);
	}

	public void undeafMember(int session) {
		send("userState", "session", session, "deaf", false);
	}

	public void muteMember(String name) {
		muteMember(sessionOf(name));
	}

	public void unmuteMember(String name) {
		unmuteMember(sessionOf(name));
	}

	public void deafMember(String name) {
		deafMember(sessionOf(name));
	}

	public void undeafMember(String name) {
		undeafMember(sessionOf(name));
	}

	public void muteAndDeafMember(String name) {
		send("userState", "session", sessionOf(name), "muted", true, "deaf", true);
	}

	public void unmuteAndDeafMember(String name) {
		send("userState", "session", sessionOf(name), "muted", false, "deaf", false);
	}

	/**
	 * Local flags change only when the server sends a userState back, and canSpeak is recomputed
	 * then.
	 */
	public void muteSelfAndDeaf() {
		send("userState", "session", user.session, "selfMuted", true, "selfDeaf", true);
	}

	public void unmuteSelfAndDeaf() {
		send("userState", "session", user.session, "selfMuted", false, "selfDeaf", false);
	}

	public void muteSelf() {
		send("userState", "session", user.session, "selfMuted", true);
	}

	public void unmuteSelf() {
		send("userState", "session", user.session, "selfMuted", false);
	}

	public void deafSelf() {
		send("userState", "session", user.session, "selfDeaf", true);
	}

	public void undeafSelf() {
		send("userState", "session", user.session, "selfDeaf", false);
	}

	/**
	 * The local name changes only when a channelState message comes back.
	 */
	public void changeChannelName(String name) {
		send("channelState", "channel", channel.id, "name", name);
	}

	public void kickMember(String name) {
		send("kick", "session", sessionOf(name));
	}

	/**
	 * Uses the given channel's id, not this user's current channel.
	 */
	public void sendTextMessage(String message, Channel channel) {
		send("text", "channel", channel.id, "message", message);
	}

	/**
	 * Later server messages and voice are ignored.
	 */
	public void release() {
		// The user and channel fields still point at the old objects after the maps are cleared.
		released = true;
		users.clear();
		channels.clear();
	}

	/**
	 * One voice datagram from the server: [type << 5][session][sequence][length][frame].
	 */
	public void receiveVoice(byte[] packet) {
		if (released)
			return;
		BitStream bs = new BitStream(packet);
		// Top three bits of the first byte: 0x80 gives type 4, 0x20 gives 1.
		int type = (bs.readByte() >> 5) & 0x7;
		// The session id is the prefix-coded integer that follows: byte 0x05 gives 5, bytes 0x81
		// 0x2C give (0x01 << 8) | 0x2C = 300.
		User u = users.get((int) bs.readLong());
		// An empty or cut-off header leaves the stream invalid and the datagram is dropped;
		// otherwise the whole packet, header included, goes to the engine.
		if (u != null && bs.isValid())
			audioEngine.addVoicePacket(u, type, packet);
	}

	/**
	 * Connection calls this once per line. A missing field throws, and any exception ends
	 * Connection's read loop and closes the connection; unknown types are only logged.
	 */
	void handleMessage(JSONObject msg) throws JSONException {
		if (released)
			return;
		String type = msg.getString("type");
		if ("userState".equals(type)) {
			onUserState(msg);
		} else if ("userRemove".equals(type)) {
			// After sync, the event goes out only if the removed user is this user or was in this
			// user's channel; "kicked" picks kicked over offline.
			User u = users.remove(msg.getInt("session"));
			if (u != null && synced && (u == user || u.channel == channel)) {
				events.onMemberChange(msg.optBoolean("kicked") ? MessageType.ALSDKMsgUserKickedByAdmin
						: MessageType.ALSDKMsgUserOffline, state(u), null);
			}
		} else if ("serverSync".equals(type)) {
			// The server must have sent this user's userState first; otherwise users.get gives
			// null and user.channel throws.
			user = users.get(msg.getInt("session"));
			channel = user.channel;
			codec = msg.getInt("codec");
			synced = true;
			events.onRoomUpdate(MessageType.ALSDKMsgLoginSucceed, null);
		} else if ("talkState".equals(type)) {
			User u = users.get(msg.getInt("session"));
			if (u != null)
				talkStateListener.onTalkStateChanged(u, msg.getInt("state"));
		} else if ("memberTypes".equals(type)) {
			JSONObject types = msg.getJSONObject("types");
			Map<String, MemberType> memberTypes = new HashMap<String, MemberType>();
			for (Iterator<String> it = types.keys(); it.hasNext();) {
				String name = it.next();
				// An ordinal outside MemberType throws ArrayIndexOutOfBoundsException, which
				// Connection's catch-all turns into a closed connection.
				memberTypes.put(name, MemberType.values()[types.getInt(name)]);
			}
			// user must be set here, so this message is only expected after serverSync; canSpeak
			// is recomputed even when this user is not listed.
			if (memberTypes.containsKey(user.name))
				memberType = memberTypes.get(user.name);
			updateCanSpeak();
			events.onRoomError(MessageType.ALSDKMsgChannelGetMembersType, memberTypes);
		} else if ("talkMode".equals(type)) {
			talkMode = TalkMode.values()[msg.getInt("mode")];
			updateCanSpeak();
			events.onRoomError(MessageType.ALSDKMsgChannelTalkingModeState, talkMode);
		} else if ("channelState".equals(type)) {
			// getChannel creates the channel if it was never seen before.
			getChannel(msg.getInt("channel")).name = msg.getString("name");
		} else if ("permissionDenied".equals(type)) {
			events.onMemberUpdate(ErrorMsgType.ALSDKErrorMsgChannelPermissionDenied,
					PermissionDenyType.values()[msg.getInt("reason")]);
		} else if ("reject".equals(type)) {
			events.onMemberUpdate(ErrorMsgType.ALSDKErrorMsgLoginRejected, LoginFailedReason.values()[msg.getInt("reason")]);
		} else {
			Globals.logDebug(this, "ignored message " + type);
		}
	}

	private void onUserState(JSONObject msg) throws JSONException {
		int session = msg.getInt("session");
		User u = users.get(session);
		boolean isNew = u == null;
		if (isNew) {
			u = new User();
			u.session = session;
			users.put(session, u);
		}
		// Absent fields keep their old values, so a message may carry just one change.
		if (msg.has("name"))
			u.name = msg.getString("name");
		// Taken before setChannel so a move can be detected below.
		Channel oldChannel = u.channel;
		if (msg.has("channel"))
			u.setChannel(getChannel(msg.getInt("channel")));
		if (msg.has("muted"))
			u.muted = msg.getBoolean("muted");
		if (msg.has("deaf"))
			u.deafened = msg.getBoolean("deaf");
		if (msg.has("selfMuted"))
			u.selfMuted = msg.getBoolean("selfMuted");
		if (msg.has("selfDeaf"))
			u.selfDeaf = msg.getBoolean("selfDeaf");
		if (!synced)
			return;

		// Identity comparison, valid because getChannel gives one object per id.
		if (u.channel != oldChannel) {
			// Example: moving from 5 to 7 gives exit(5), join(7), then a member event for everyone
			// in 7, including this user; moving from lobby 1 to 7 gives no exit event, and moving
			// to 1 gives no join event.
			if (u == user) {
				// This user moved: leaving a room, then entering the new one with its members.
				channel = u.channel;
				if (oldChannel != null && oldChannel.id != 1)
					events.onMemberAction(MessageType.ALSDKMsgExitChannelSucceed, info(oldChannel), state(u));
				if (channel.id != 1) {
					events.onMemberAction(MessageType.ALSDKMsgJoinChannelSucceed, info(channel), state(u));
					for (User member : users.values()) {
						if (member.channel == channel)
							events.onMemberAction(MessageType.ALSDKMsgJoinedChannelUserState, info(channel), state(member));
					}
				}
			} else if (u.channel == channel && channel != null && channel.id != 1) {
				// Another user entered this user's room.
				events.onMemberAction(MessageType.ALSDKMsgJoinedChannelUserState, info(channel), state(u));
			} else if (oldChannel == channel && channel != null && channel.id != 1) {
				// Another user left this user's room; the same exit message type is used.
				events.onMemberAction(MessageType.ALSDKMsgExitChannelSucceed, info(channel), state(u));
			}
		}
		// New users give no flag events; only already known users in this room, or this user, do.
		if (!isNew && (u == user || u.channel == channel)) {
			if (msg.has("muted"))
				events.onMemberChange(u.muted ? MessageType.ALSDKMsgUserMutedByAdmin : MessageType.ALSDKMsgUserUnMutedByAdmin,
						state(u), null);
			if (msg.has("deaf"))
				events.onMemberChange(u.deafened ? MessageType.ALSDKMsgUserDeafByAdmin : MessageType.ALSDKMsgUserUnDeafByAdmin,
						state(u), null);
			// Both self flags are reported as one event: either flag set gives
			// SelfMutedOrDeafened, and both clear gives the removed event.
			if (msg.has("selfMuted") || msg.has("selfDeaf"))
				events.onMemberChange(u.selfMuted || u.selfDeaf ? MessageType.ALSDKMsgUserSelfMutedOrDeafened
						: MessageType.ALSDKMsgUserRemovedSelfMuteOrDeafen, state(u), null);
		}
		if (u == user)
			updateCanSpeak();
	}

	private void updateCanSpeak() {
		// Example: channel 7, not muted, AdministratorOnly mode and Common role give false;
		// deafness does not block speaking.
		canSpeak = channel != null && channel.id != 1 && !user.muted && !user.selfMuted
				&& (talkMode == TalkMode.Freedom || memberType == MemberType.Administrator);
	}

	private Channel getChannel(int id) {
		Channel c = channels.get(id);
		if (c == null) {
			c = new Channel();
			c.id = id;
			channels.put(id, c);
		}
		return c;
	}

	private User findUser(String name) {
		for (User u : users.values()) {
			// On duplicate names, the first user the map yields wins.
			if (name.equals(u.name))
				return u;
		}
		return null;
	}

	/**
	 * -1 for a name the session does not know; the server ignores it.
	 */
	private int sessionOf(String name) {
		User u = findUser(name);
		return u == null ? -1 : u.session;
	}

	private UserState state(User u) {
		UserState s = new UserState();
		s.update(u);
		return s;
	}

	private ChannelInfo2 info(Channel c) {
		ChannelInfo2 i = new ChannelInfo2();
		i.update(c);
		return i;
	}

	/**
	 * Sends a control message of the given type with the following key and value pairs.
	 */
	private void send(String type, Object... keyValues) {
		try {
			JSONObject msg = new JSONObject();
			msg.put("type", type);
			// keyValues alternate key and value, so an odd count throws
			// ArrayIndexOutOfBoundsException; a null value removes the key, as with a null
			// password.
			for (int i = 0; i < keyValues.length; i += 2) {
				msg.put((String) keyValues[i], keyValues[i + 1]);
			}
			connection.sendMessage(msg);
		} catch (JSONException e) {
			Globals.logError(this, "bad message " + type, e);
		}
	}
}
