/*
 * Carries one UserInfo read from the response's "info" key, next to the fields BaseData maps; the
 * setter replaces it.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

public class FindPasswordResult extends BaseData
{
	@SerializedName("info")
	private UserInfo mUserInfo;

	public UserInfo getUserInfo()
	{
		return mUserInfo;
	}

	public void setUserInfo(UserInfo userInfo)
	{
		mUserInfo = userInfo;
	}
}
