/*
 * Carries one UserInfo read from the response's "info" key on top of BaseData; the setter replaces
 * it.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

public class ModifyPasswordResult extends BaseData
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
