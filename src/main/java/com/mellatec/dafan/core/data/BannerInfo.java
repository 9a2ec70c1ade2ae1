/*
 * Gson-mapped banner entry made of an image, an int type code and a redirect id and URL. The type
 * is meant to match one of the TYPE_ constants.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BannerInfo implements Serializable {
    /**
     * Known values of mType. The int is copied straight from the "type" key with no check, so an
     * unknown code passes through unchanged.
     */
    public static final int TYPE_NO_ACTION = 0;
    public static final int TYPE_WEB = 1;
    public static final int TYPE_CLASS_ROOM = 2;
    public static final int TYPE_CHAT_ROOM = 3;
    public static final int TYPE_TEACHER_INFO = 4;
    public static final int TYPE_COURSE_INFO= 5;
    public static final int TYPE_VIDEO_LIST= 6;
    public static final int TYPE_COURSE_INTRO= 7;

    @SerializedName("type")
    private int mType;

    /**
     * Filled from the "redirect_id" key, even though the field and its accessors use the plain
     * name id.
     */
    @SerializedName("redirect_id")
    private int mId;

    @SerializedName("img")
    private String mImage;

    @SerializedName("redirect_url")
    private String mUrl;

    public int getType() {
        return mType;
    }

    public String getImage() {
        return mImage;
    }

    public int getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Setters let a banner be built or changed in code without any JSON.
     */
    public void setType(int mType) {
        this.mType = mType;
    }

    public void setImage(String mImage) {
        this.mImage = mImage;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public void setId(int mId) {
        this.mId = mId;
    }
}
