/*
 * Observer keyed by MessageType or ErrorMsgType, where the value's type depends on the message:
 * ChannelRequester passes a token JSON string or a nickname map to onChannelMessage, and an
 * Integer code or null to onError.
 */
package com.taldelor.service;

import com.taldelor.service.ChannelProtocol.ChannelInfo2;
import com.taldelor.service.ChannelProtocol.ErrorMsgType;
import com.taldelor.service.ChannelProtocol.MessageType;
import com.taldelor.service.ChannelProtocol.UserState;

/**
 * What AiLiaoService and ChannelRequester report to their observers; VoiceEventAdapter is the
 * empty implementation.
 */
public interface ServiceStateListener {

	void onMessage(MessageType type, Object value);

	void onChannelMessage(MessageType type, Object value);

	void onChannelEvent(MessageType type, ChannelInfo2 channelInfo, UserState userState);

	void onUserStateChanged(MessageType type, UserState userState1, UserState userState2);

	void onError(ErrorMsgType type, Object value);
}
