/*
 * Translates voice-service callbacks into numeric messages for a ChannelController. Each callback
 * checks the MessageType or ErrorMsgType, casts the untyped payload to the type that event
 * carries, and calls client.dispatchMessage with a fixed code. Every handled error is reduced to a
 * single ErrorType and sent under code 999, unless a token refresh starts first. Some events call
 * controller methods directly instead: onCreateToken, handleTokenInvalid, refreshToken and
 * clearTokenRequest. Callbacks that are not overridden here keep the empty bodies from
 * VoiceEventAdapter, so those events are dropped.
 */
package com.taldelor.service;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.service.ChannelProtocol.ChannelInfo2;
import com.taldelor.service.ChannelProtocol.ErrorMsgType;
import com.taldelor.service.ChannelProtocol.LoginFailedReason;
import com.taldelor.service.ChannelProtocol.MessageType;
import com.taldelor.service.ChannelProtocol.PermissionDenyType;
import com.taldelor.service.ChannelProtocol.TalkState;
import com.taldelor.service.ChannelProtocol.UserState;
import com.taldelor.set.Globals;

import java.util.Map;

public class ChannelObserver extends VoiceEventAdapter {
	
	/**
	 * Receives every translated message and the token-handling calls made by this observer.
	 */
	private ChannelController client;
	
	private VoiceServiceController connectParams;
	
	public ChannelObserver(ChannelController client , VoiceServiceController connectParams) {
		this.client = client;
		this.connectParams = connectParams;
	}
	
	@Override
	public void onMessage(MessageType type, Object data) {
		
		// Registration and connection successes are only logged; nothing is dispatched for them.
		if (type == MessageType.ALSDKMsgRegSucceed) {
			Globals.logError(this, "Registr WebServer successfully.");
		}
		
		if (type == MessageType.ALSDKMsgConnected) {
			Globals.logError(this, "Connected VoiceChannel successfully.");
		}
		
		// A successful login forwards its payload unchanged under code 0.
		if (type == MessageType.ALSDKMsgLoginSucceed) {
			client.dispatchMessage(0, data);
	    }
	}
	
	@Override
	public void onChannelMessage(MessageType type, Object data) {
		if (type == MessageType.ALSDKMsgChannelGetMembersType) {
			// Generic types are erased, so this cast checks only that the payload is a Map; wrong
			// key or value types would fail later, when the map is read.
			@SuppressWarnings("unchecked")
			Map<Integer, Integer> map = (Map<Integer, Integer>)data;
			client.dispatchMessage(11, map);
		} else if (type == MessageType.ALSDKMsgChannelGetMembersInfo) {
			client.dispatchMessage(13 , data);
		} else if (type == MessageType.ALSDKMsgChannelTalkingModeState) {
			TalkMode talkMode = (TalkMode)data;
			client.dispatchMessage(12, talkMode);
		} else if (type == MessageType.ALSDKMsgChannelACLMessage) {
			// ACL messages are ignored
		} else if (type == MessageType.ALSDKMsgCreateToken) {
			// A null token signals failure and is reported as ErrorUnknown under code 999 instead
			// of reaching onCreateToken.
			String token = (String)data;
			if (token == null) {
				client.dispatchMessage(999, ErrorType.ErrorUnknown);
			} else {
				client.onCreateToken(token);
			}
		}
	}
	
	@Override
	public void onChannelEvent(MessageType type, ChannelInfo2 channel,
			UserState user) {
		switch (type) {
		// channel is dereferenced here and in the removal case, so these events must carry a
		// non-null ChannelInfo2.
		case ALSDKMsgJoinChannelSucceed: {
			client.dispatchMessage(2, channel.channelId);
		}
			break;
		case ALSDKMsgJoinedChannelUserState: {
			// A user whose name the controller already holds is not announced again under code 3.
			if (!client.hasMember(user.userName)) {
				client.dispatchMessage(3, user);
			}
		}
			break;
		case ALSDKMsgExitChannelSucceed: {
			client.dispatchMessage(4, user);
		}
			break;
		case ALSDKMsgChannelRemoved: {
			client.dispatchMessage(14, channel.channelId);
		}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onUserStateChanged(MessageType type, UserState user,
			UserState other) {
		switch (type) {
		case ALSDKMsgUserTalkStateChange: {
			// The passive state goes to code 9; talking, whispering, shouting and a null talkState
			// all go to code 10.
			if (user.talkState == TalkState.ALSDKTalkStatePassive) {
				client.dispatchMessage(9, user);
			} else {
				client.dispatchMessage(10, user);
			}
		}
			break;
		case ALSDKMsgUserSelfMutedOrDeafened: {
			client.dispatchMessage(7, user);
		}
			break;
		case ALSDKMsgUserRemovedSelfMuteOrDeafen: {
			client.dispatchMessage(8, user);
		}
			break;
		case ALSDKMsgUserMutedByAdmin: {
			client.dispatchMessage(5, user);
		}
			break;
		case ALSDKMsgUserUnMutedByAdmin: {
			client.dispatchMessage(6, user);
		}
			break;
		// Being kicked and going offline dispatch the same code 4 as a normal exit, so the
		// controller cannot tell the three apart.
		case ALSDKMsgUserKickedByAdmin: {
			client.dispatchMessage(4, user);
		}
			break;
		case ALSDKMsgUserOffline: {
			client.dispatchMessage(4, user);
		}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onError(ErrorMsgType errorType, Object errorValue) {
		// The value starts as ErrorUnknown, so any type or reason not matched below still
		// dispatches 999 with ErrorUnknown.
		ErrorType errorType2 = ErrorType.ErrorUnknown;
		switch (errorType) {
		case ALSDKErrorMsgConnection: {
			errorType2 = ErrorType.ErrorNetworkInvalid;
		}
			break;
		case ALSDKErrorMsgTranferException: {
			errorType2 = ErrorType.ErrorNetworkInvalid;
			// Besides reporting a network error, a transfer exception makes the controller treat
			// its token as invalid.
			client.handleTokenInvalid();
		}
			break;
		case ALSDKErrorMsgLoginRejected: {
			// errorValue must be a LoginFailedReason here; reasons such as WrongVersion match no
			// branch and stay ErrorUnknown.
			LoginFailedReason reason = (LoginFailedReason)errorValue;
			if (reason == LoginFailedReason.ALSDKLoinFailedReasonInvalidUsername) {
				errorType2 = ErrorType.ErrorInvalidUserID;
			} else if (reason == LoginFailedReason.ALSDKLoinFailedReasonUsernameInUse) {
				errorType2 = ErrorType.ErrorUserIDInUse;
			} else if (reason == LoginFailedReason.ALSDKLoinFailedReasonServerIsFull) {
				errorType2 = ErrorType.ErrorServerIsFull;
			} else if (reason == LoginFailedReason.ALSDKLoinFailedReasonWrongUserPassword) {
				errorType2 = ErrorType.ErrorWrongPassword;
			} else if (reason == LoginFailedReason.ALSDKLoginFailedReasonInvalidChannel) {
				// When refreshToken returns true, the method returns before the final dispatch, so
				// no error reaches the controller; only a false result reports
				// ErrorChannelIsNotExist.
				if (client.refreshToken()) return;
				errorType2 = ErrorType.ErrorChannelIsNotExist;
			}
		}
			break;
		case ALSDKErrorMsgChannelPermissionDenied: {
			// errorValue must be a PermissionDenyType; refusals such as TextTooLong stay
			// ErrorUnknown.
			PermissionDenyType denyType = (PermissionDenyType)errorValue;
			if (denyType == PermissionDenyType.ALSDKPermissionDenied_DenyTypePermission) {
				errorType2 = ErrorType.ErrorPermissionDenial;
			} else if (denyType == PermissionDenyType.ALSDKPermissionDenied_DenyTypeChannelFull) {
				errorType2 = ErrorType.ErrorChannelIsFull;
			} else if (denyType == PermissionDenyType.ALSDKPermissionDenied_DenyTypeChannelNotExist) {
				errorType2 = ErrorType.ErrorChannelIsNotExist;
			} else if (denyType == PermissionDenyType.ALSDKPermissionDenied_DenyTypeChannelTokenWrong) {
				errorType2 = ErrorType.ErrorWrongPassword;
			}
		}
			break;
			
		case ALSDKErrorMsgCreateToken: {
			// The pending token request is cleared, and control then continues into the
			// integer-code handling below.
			client.clearTokenRequest();
		}
			// falls through to the shared error code handling
		case ALSDKErrorMsgConnectionTrust:
		case ALSDKErrorMsgGetChannelMemberType:
		case ALSDKErrorMsgChannelTalkModeType: 
		case ALSDKErrorMsgChannelGetTalkingModeType:
		case ALSDKErrorMsgGetChannelElevateCancelAdmin: {
			// A null value means no server code arrived and is reported as a network error;
			// otherwise it must be an Integer. For example, 1003 gives ErrorChannelIsNotExist,
			// while an unlisted code such as 1234 leaves ErrorUnknown.
			if (errorValue == null) {
				errorType2 = ErrorType.ErrorNetworkInvalid;
			} else {
				int code = (Integer)errorValue;
				if (code == 500) {
					errorType2 = ErrorType.ErrorUnknown;
				} else if (code == 1003) {
					errorType2 = ErrorType.ErrorChannelIsNotExist;
				} else if (code == 2001) {
					errorType2 = ErrorType.ErrorAppNotExsit;
				} else if (code == 3001) {
					errorType2 = ErrorType.ErrorUserNotExsit;
				} else if (code == 4001) {
					errorType2 = ErrorType.ErrorPermissionDenial;
				}
			}
		}
			break;
		default:
			break;
		}
		// Every matched or unmatched error type ends here, unless the refresh branch returned
		// early.
		client.dispatchMessage(999, errorType2);
	}
}
