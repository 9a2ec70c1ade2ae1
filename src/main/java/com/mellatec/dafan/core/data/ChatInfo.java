/*
 * Gson-mapped pairing of two users. One user comes from the plain keys and the other from the
 * "to_" keys, and each side has an id, a nickname, an avatar and a gender.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatInfo implements Serializable {
    @SerializedName("userid")
    private String mUserId;

    @SerializedName("nickname")
    private String mNickname;

    @SerializedName("avatar")
    private String mAvatar;

    /**
     * Held as an int, while the matching "to_gender" below is a String. Comparing the two sides
     * needs a conversion first.
     */
    @SerializedName("gender")
    private int mGender;

    @SerializedName("to_userid")
    private String mToUserId;

    @SerializedName("to_nickname")
    private String mToNickname;

    @SerializedName("to_avatar")
    private String mToAvatar;

    /**
     * A String, unlike the int mGender above.
     */
    @SerializedName("to_gender")
    private String mToGender;

    public String getAvatar() {
        return mAvatar;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getToAvatar() {
        return mToAvatar;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getToUserId() {
        return mToUserId;
    }

    public String getToNickname() {
        return mToNickname;
    }

    public int getGender() {
        return mGender;
    }

    public String getToGender() {
        return mToGender;
    }

    /**
     * Neither gender has a setter, so both genders are set only by parsing.
     */
    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public void setNickname(String mNickname) {
        this.mNickname = mNickname;
    }

    public void setAvatar(String mAvatar) {
        this.mAvatar = mAvatar;
    }

    public void setToUserId(String mToUserId) {
        this.mToUserId = mToUserId;
    }

    public void setToNickname(String mToNickname) {
        this.mToNickname = mToNickname;
    }

    public void setToAvatar(String mToAvatar) {
        this.mToAvatar = mToAvatar;
    }
}
