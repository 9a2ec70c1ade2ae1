/*
 * Callback interface reporting channel status codes, optionally with a message text.
 */
package com.taldelor.service;

public interface ChannelCallback {
	void notifyChannelStatus(int eStatus);

	void notifyChannelStatusWithMessage(int eStatus, String str);
}
