/*
 * Listener interface with five handlers: member updates, member actions, member changes carrying
 * both old and new state, room updates and room errors; several payloads arrive as plain Object.
 */
package com.taldelor.service;

public interface ServerEventListener {

	void onMemberUpdate(ChannelProtocol.ErrorMsgType eErrorMsgType, Object object);

	void onMemberAction(ChannelProtocol.MessageType eMsgType, ChannelProtocol.ChannelInfo2 channelInfo, ChannelProtocol.UserState person);

	void onMemberChange(ChannelProtocol.MessageType eMsgType, ChannelProtocol.UserState originMember,	ChannelProtocol.UserState newMember);

	void onRoomUpdate(ChannelProtocol.MessageType eMsgType, Object object);

	void onRoomError(ChannelProtocol.MessageType eMsgType, Object object);

}
