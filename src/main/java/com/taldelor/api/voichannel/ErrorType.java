/*
 * Enumerates the failures a voice channel can report, from network and login problems to missing
 * channels, apps or users.
 */
package com.taldelor.api.voichannel;

/**
 * Errors reported to VoiChannelAPIListener.onError.
 */
public enum ErrorType {
	ErrorUnknown,
	ErrorNetworkInvalid,
	ErrorInvalidUserID,
	ErrorUserIDInUse,
	ErrorServerIsFull,
	ErrorWrongPassword,
	ErrorChannelIsNotExist,
	ErrorPermissionDenial,
	ErrorChannelIsFull,
	ErrorAppNotExsit,
	ErrorUserNotExsit
}
