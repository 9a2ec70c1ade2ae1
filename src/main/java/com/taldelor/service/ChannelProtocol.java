/*
 * Holds the value types and enums exchanged with the voice service. ChannelInfo2 and UserState are
 * mutable snapshots that update fills in place from model Channel and User objects. The enums
 * label the messages, errors, refusal reasons and talk states that listeners such as
 * ChannelObserver switch on. ServerInfo groups connection settings as plain public strings.
 */
package com.taldelor.service;

import com.taldelor.model.Channel;
import com.taldelor.model.User;

/**
 * VoicService通讯协议信息
 */
public class ChannelProtocol {
	/**
	 * A fresh instance reports id 1 and an empty name until update copies real values.
	 */
	public static class ChannelInfo2 {
		public int channelId;
		public String channelName;
		
		public ChannelInfo2() {
			channelId = 1;
			channelName = "";
		}
		
		/**
		 * A null Channel leaves the current values untouched rather than resetting them.
		 */
		public void update(Channel info) {
			if (info != null) {
				channelId = info.id;
				channelName = info.name;
			}
		}
	}
	
	/**
	 * Snapshot of one user's state, refreshed in place by update.
	 */
	public static class UserState {
		public int userId;
		public String userName;
		public TalkState talkState;
		public int channelId;
		public boolean muted;
		public boolean deaf;
		public boolean selfMuted;
		public boolean selfDeaf;
		
		/**
		 * Starts at -1 and is not touched by update, so it keeps whatever value its owner assigns.
		 */
		public int index;
		
		public UserState() {
			index = -1;
		}
		
		/**
		 * Null input is ignored; a non-null User must have a non-null channel, because its id is
		 * read directly.
		 */
		public void update(User info) {
			if (info != null) {
				userId = info.session;
				userName = info.name;
				channelId = info.channel.id;
				muted = info.muted;
				deaf = info.deafened;
				selfMuted = info.selfMuted;
				selfDeaf = info.selfDeaf;
				// Maps talkMode 0 to 3 onto the four TalkState values in order. Any other number
				// leaves talkState as it was, which for a new instance is null.
				switch (info.talkMode) {
				case 0:
					talkState = TalkState.ALSDKTalkStatePassive;
					break;
				case 1:
					talkState = TalkState.ALSDKTalkStateTalking;
					break;
				case 2:
					talkState = TalkState.ALSDKTalkStateWhispering;
					break;
				case 3:
					talkState = TalkState.ALSDKTalkStateShouting;
					break;
				}
			}
		}
	}
	
	/**
	 * Event labels passed to the listener callbacks; ChannelObserver acts on only some of them and
	 * drops the rest.
	 */
	public static enum MessageType {
		ALSDKMsgConnected,
		ALSDKMsgCreateToken,
		ALSDKMsgRegSucceed,
		ALSDKMsgLoginSucceed,
		ALSDKMsgJoinChannelSucceed,
		ALSDKMsgExitChannelSucceed,
		ALSDKMsgJoinedChannelUserState,
		ALSDKMsgGetChannelPermissionSucceed,
		ALSDKMsgChannelRemoved,
		ALSDKMsgChannelGetPermission,
		ALSDKMsgChannelACLMessage,
		ALSDKMsgChannelGetMembersType,
		ALSDKMsgChannelGetMembersInfo,
		ALSDKMsgChannelFreedomTalkModeSucceed,
		ALSDKMsgChannelAdminTalkModeSucceed,
		ALSDKMsgChannelTalkingModeState,
		ALSDKMsgChannelManageElevateAdmin,
		ALSDKMsgChannelManageCancelAdmin,
		ALSDKMsgUserTalkStateChange,
		ALSDKMsgUserSelfMutedOrDeafened,
		ALSDKMsgUserRemovedSelfMuteOrDeafen,
		ALSDKMsgUserMutedOrDeafenedByAdmin,
		ALSDKMsgUserRemovedMuteOrDeafenedByAdmin,
		ALSDKMsgUserStateRecordingChanged,
		ALSDKMsgUserMutedByAdmin,
		ALSDKMsgUserUnMutedByAdmin,
		ALSDKMsgUserDeafByAdmin,
		ALSDKMsgUserUnDeafByAdmin,
		ALSDKMsgUserKickedByAdmin,
		ALSDKMsgUserBannedByAdmin,
		ALSDKMsgUserRenamed,
		ALSDKMsgUserOnline,
		ALSDKMsgUserOffline,
		ALSDKMsgUnkown
	};
	
	/**
	 * ChannelObserver maps each error category to an ErrorType; ALSDKErrorMsgReg,
	 * ALSDKErrorMsgRegParamter and ALSDKErrorMsgRegSystem reach its default branch and become
	 * ErrorUnknown.
	 */
	public static enum ErrorMsgType {
		ALSDKErrorMsgConnection,
		ALSDKErrorMsgConnectionTrust,
		ALSDKErrorMsgTranferException,
		ALSDKErrorMsgReg,
		ALSDKErrorMsgRegParamter,
		ALSDKErrorMsgRegSystem,
		ALSDKErrorMsgLoginRejected,
		ALSDKErrorMsgChannelPermissionDenied,
		ALSDKErrorMsgGetChannelMemberType,
		ALSDKErrorMsgGetChannelElevateCancelAdmin,
		ALSDKErrorMsgChannelTalkModeType,
		ALSDKErrorMsgChannelGetTalkingModeType,
		ALSDKErrorMsgCreateToken,
	};
	
	/**
	 * Payload of a rejected login; ChannelObserver gives a specific ErrorType to five of these
	 * reasons and reports the rest as ErrorUnknown.
	 */
	public static enum LoginFailedReason {
		ALSDKLoinFailedReasonNone,
		ALSDKLoinFailedReasonWrongVersion,
		ALSDKLoinFailedReasonInvalidUsername,
		ALSDKLoinFailedReasonWrongUserPassword,
		ALSDKLoinFailedReasonWrongServerPassword,
		ALSDKLoinFailedReasonUsernameInUse,
		ALSDKLoinFailedReasonServerIsFull,
		ALSDKLoinFailedReasonNoCertificate,
		ALSDKLoginFailedReasonInvalidChannel
	};
	
	/**
	 * The order matches the talkMode numbers 0 to 3 that UserState.update reads.
	 */
	public static enum TalkState {
		ALSDKTalkStatePassive,
		ALSDKTalkStateTalking,
		ALSDKTalkStateWhispering,
		ALSDKTalkStateShouting
	};
	
	/**
	 * ChannelObserver maps four of these refusal reasons to specific errors and reports the others
	 * as ErrorUnknown.
	 */
	public static enum PermissionDenyType {
		ALSDKPermissionDenied_DenyTypeUnkown,
		ALSDKPermissionDenied_DenyTypeText,
		ALSDKPermissionDenied_DenyTypePermission,
		ALSDKPermissionDenied_DenyTypeSuperUser,
		ALSDKPermissionDenied_DenyTypeChannelName,
		ALSDKPermissionDenied_DenyTypeTextTooLong,
		ALSDKPermissionDenied_DenyTypeH9K,
		ALSDKPermissionDenied_DenyTypeTemporaryChannel,
		ALSDKPermissionDenied_DenyTypeMissingCertificate,
		ALSDKPermissionDenied_DenyTypeUserName,
		ALSDKPermissionDenied_DenyTypeChannelFull,
		ALSDKPermissionDenied_DenyTypeChannelNotExist,
		ALSDKPermissionDenied_DenyTypeChannelTokenWrong
	};
	
	public static enum VoiceManageType {
		ALSDKVoiceManageStartTalking,
		ALSDKVoiceManageStopTalking,
		ALSDKVoiceManageSelfMuteAndDeaf,
		ALSDKVoiceManageSelfUnMuteAndDeaf,
		ALSDKVoiceManageSelfMute,
		ALSDKVoiceManageSelfUnMute,
		ALSDKVoiceManageSelfDeaf,
		ALSDKVoiceManageSelfUnDeaf
	};
	
	public static enum ChannelManageType {
		ALSDKChannelManageKickMember,
		ALSDKChannelManageElevateAdmin,
		ALSDKChannelManageCancelAdmin,
		ALSDKChannelManageMakeMemberMute,
		ALSDKChannelManageMakeMemberUnMute,
		ALSDKChannelManageMakeMemberDeaf,
		ALSDKChannelManageMakeMemberUndeaf,
		ALSDKChannelManageMakeMemberMuteAndDeaf,
		ALSDKChannelManageMakeMemberUnMuteAndDeaf,
		ALSDKChannelManageFreedomTalk,
		ALSDKChannelManageAdminTalk,
		ALSDKChannelManageChangeName,
		ALSDKChannelManageSetPassword,
		ALSDKChannelManageMaxUnknow
	};
	
	/**
	 * There are no defaults, so every field is null until it is assigned.
	 */
	public static class ServerInfo {
		public String serverAddress;
		public String userName;
		public String password;
		public String channelName;
		public String channelPassword;
	}
}
