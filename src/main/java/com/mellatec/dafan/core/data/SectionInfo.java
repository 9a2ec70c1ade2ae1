/*
 * Describes one section as Gson fills it: its id, the chapter it belongs to, its position, title,
 * voice value, counters, add time and the Sentence list under "sentencelist". It has getters but
 * no setters, so its values come only from deserialization.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SectionInfo implements Serializable {


    @SerializedName("id")
    private int mId;
    /**
     * Filled from the "chapter_id" key; getIssueId returns that value.
     */
    @SerializedName("chapter_id")
    private int mIssueId;
    @SerializedName("position")
    private int mIndex;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("voice")
    private String mVoice;
    @SerializedName("student_count")
    private int mStudentCount;
    @SerializedName("add_time")
    private long mAddTime;
    @SerializedName("like_count")
    private int mLikeCount;
    @SerializedName("share_count")
    private int mShareCount;
    @SerializedName(value = "voice_duration")
    private int mVoiceDuration;

    /**
     * Starts as an empty list for objects made with new; getSentences returns this list itself, so
     * changes a caller makes to it show up in this object.
     */
    @SerializedName(value = "sentencelist")
    private List<Sentence> mSentences = new ArrayList<Sentence>();

    public int getId() {
        return mId;
    }

    public int getIssueId() {
        return mIssueId;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getVoice() {
        return mVoice;
    }

    public int getStudentCount() {
        return mStudentCount;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public int getShareCount() {
        return mShareCount;
    }

    public int getVoiceDuration() {
        return mVoiceDuration;
    }

    public List<Sentence> getSentences() {
        return mSentences;
    }




}
