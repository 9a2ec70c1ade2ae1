package com.taldelor.service;

/**
 * Callbacks for member and room events; payloads typed as Object must be cast by the implementer.
 */
public interface ServerEventListener {

	void onMemberUpdate(VoiceTypes.ErrorMsgType eErrorMsgType, Object object);

	void onMemberAction(VoiceTypes.MessageType eMsgType, VoiceTypes.ChannelInfo2 channelInfo, VoiceTypes.UserState person);

	void onMemberChange(VoiceTypes.MessageType eMsgType, VoiceTypes.UserState originMember,	VoiceTypes.UserState newMember);

	void onRoomUpdate(VoiceTypes.MessageType eMsgType, Object object);

	void onRoomError(VoiceTypes.MessageType eMsgType, Object object);

}
