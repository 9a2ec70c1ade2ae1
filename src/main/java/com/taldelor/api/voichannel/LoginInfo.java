/*
 * Holds the user id and nickname handed to the channel login. The one-argument constructor reuses
 * the id as the nickname, and the no-argument one leaves both as empty strings.
 */
package com.taldelor.api.voichannel;

public class LoginInfo {
	private String userId = "";
	private String nickname = "";

	public LoginInfo(String userId, String nickname) {
		this.userId = userId;
		this.nickname = nickname;
	}

	public LoginInfo(String userId) {
		this.userId = userId;
		nickname = this.userId;
	}

	public LoginInfo() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
