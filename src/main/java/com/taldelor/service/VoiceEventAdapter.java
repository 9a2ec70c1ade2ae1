/*
 * Gives every ServiceStateListener callback an empty body. A subclass such as ChannelObserver can
 * then override only the events it handles, and any callback it leaves alone is silently
 * discarded. None of these methods inspects or stores its arguments.
 */
package com.taldelor.service;

import com.taldelor.service.ChannelProtocol.ChannelInfo2;
import com.taldelor.service.ChannelProtocol.ErrorMsgType;
import com.taldelor.service.ChannelProtocol.MessageType;
import com.taldelor.service.ChannelProtocol.UserState;

/**
 * VoiceService业务回调接口的空实现
 **/
public class VoiceEventAdapter implements ServiceStateListener {

	@Override
	public void onMessage(MessageType type, Object value) {
		
	}

	@Override
	public void onChannelMessage(MessageType type, Object value) {
		
	}

	@Override
	public void onChannelEvent(MessageType type, 
			ChannelInfo2 channelInfo,
			UserState userState) {
		
		
	}

	@Override
	public void onUserStateChanged(MessageType type, UserState userState1,
			UserState userState2) {
		
	}

	@Override
	public void onError(ErrorMsgType type, Object value) {
		
	}
}
