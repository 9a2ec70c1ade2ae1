/*
 * One sentence of a section as Gson fills it, with its id, owning section id, position, text,
 * dialect text, add time and voice value, read through getters only.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Sentence implements Serializable {


    @SerializedName("id")
    private int mId;
    @SerializedName("section_id")
    private int mSectionId;

    @SerializedName(value = "content")
    private String mContent;

    @SerializedName("add_time")
    private long mAddTime;

    /**
     * Read from the "voice" key and returned by getVoiceUrl.
     */
    @SerializedName("voice")
    private String mVoiceUrl;
    /**
     * Separate from mContent: "content" and "dialect_content" map to two fields, each with its own
     * getter.
     */
    @SerializedName("dialect_content")
    private String mDialectContent;
    @SerializedName("position")
    private int mPosition;

    public int getId() {
        return mId;
    }

    public int getSectionId() {
        return mSectionId;
    }

    public String getContent() {
        return mContent;
    }

    public String getDialectContent() {
        return mDialectContent;
    }

    public int getPosition() {
        return mPosition;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public String getVoiceUrl() {
        return mVoiceUrl;
    }

}
