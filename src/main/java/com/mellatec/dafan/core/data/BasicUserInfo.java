/*
 * Minimal user record mapped from the "userid" and "nickname" keys, with the id kept as a string.
 * Setters allow it to be filled in code as well as by Gson.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BasicUserInfo implements Serializable {
    @SerializedName("userid")
    private String mUserId;

    @SerializedName("nickname")
    private String mNickName;

    public String getUserId() {
        return mUserId;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public void setNickName(String mNickName) {
        this.mNickName = mNickName;
    }
}
