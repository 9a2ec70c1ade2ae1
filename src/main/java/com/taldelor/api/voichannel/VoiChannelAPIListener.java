/*
 * Callback contract an app implements to follow a voice channel: join and exit results, members
 * arriving and leaving, talking and silence changes, nicknames, member roles, talk mode, channel
 * removal and errors.
 */
package com.taldelor.api.voichannel;

import java.util.Map;

/**
 * Voice channel callbacks; every call arrives on the main thread.
 */
public interface VoiChannelAPIListener {

	void onJoinChannel(boolean success);

	void onExitChannel(boolean success);

	void onExit(boolean success);

	void onGetChannelMember(String userId);

	void onRemoveChannelMember(String userId);

	void onStartTalking(String userId);

	void onStopTalking(String userId);

	void onSilencedStateChanged(boolean silenced, String userId);

	void onMuteStateChanged(boolean muted);

	void onGetUserNickname(Map<String, String> nicknames);

	void notifyChannelMemberTypes(Map<String, MemberType> memberTypes);

	void notifyChannelTalkMode(TalkMode talkMode);

	void onChannelRemoved();

	void onError(ErrorType errorType);
}
