/*
 * Carries the UserInfo read from "info" together with named numeric result codes.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

public class LoginResult extends BaseData
{
	
	@SerializedName("info")
	private UserInfo mUserInfo;
	
	/**
	 * The codes are grouped by hundreds: 101 to 105 for sign-up field checks, 401 for the password
	 * and 501 for an unregistered user.
	 */
	public static final int CODE_ERROR_PHONE=101; //手机号错误
	public static final int CODE_EXIST_PHONE=102;  //手机号已存在
	public static final int CODE_ERROR_AUTH_CODE=103; //验证码错误
	public static final int CODE_DUPLICATE_NICKNAME=104;  //昵称已重复
	public static final int CODE_ERROR_ELSE=105; //其他错误
	
	public static final int CODE_PASSWORD_ERROR=401; //密码错误
	
	public static final int CODE_NOT_EXIST=501; //用户未注册

	public UserInfo getUserInfo()
	{
		return mUserInfo;
	}

	public void setUserInfo(UserInfo userInfo)
	{
		mUserInfo = userInfo;
	}
}
