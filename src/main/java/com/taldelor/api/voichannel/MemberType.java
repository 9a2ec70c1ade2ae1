package com.taldelor.api.voichannel;

/**
 * The ordinal is what goes to the voice server, so the order must not change.
 */
public enum MemberType {
	Common,
	Administrator
}
