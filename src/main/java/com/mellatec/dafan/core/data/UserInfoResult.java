/*
 * Wraps a response whose info object maps to a single UserInfo, read through getUserInfo and
 * replaced through setUserInfo.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

public class UserInfoResult extends BaseData {

    @SerializedName("info")
    private UserInfo mUserInfo;

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }
}
