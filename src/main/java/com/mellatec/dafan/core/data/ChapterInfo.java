/*
 * Gson-mapped chapter with its position, text content, section count, download URL and nested list
 * of SectionInfo entries.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChapterInfo implements Serializable {
    @SerializedName("id")
    private int mId;

    @SerializedName("position")
    private int mPosition;

    @SerializedName("content")
    private String mContent;

    /**
     * Arrives separately from "sectionlist", so it need not equal the size of mSectionInfos.
     * Nothing here reconciles the two, and setSectionCount leaves the list untouched.
     */
    @SerializedName("section_count")
    private int mSectionCount;

    /**
     * Has a getter but no setter, so it is set only by parsing.
     */
    @SerializedName("download_url")
    private String mDownloadUrl;

    /**
     * Starts as an empty list, so getSectionInfos is non-null when "sectionlist" is absent.
     * setSectionInfos replaces the list and accepts null.
     */
    @SerializedName("sectionlist")
    private List<SectionInfo> mSectionInfos = new ArrayList<SectionInfo>();

    public int getId() {
        return mId;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getContent() {
        return mContent;
    }

    public int getSectionCount() {
        return mSectionCount;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public List<SectionInfo> getSectionInfos() {
        return mSectionInfos;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public void setContent(String mContent) {
        this.mContent = mContent;
    }

    public void setSectionCount(int mSectionCount) {
        this.mSectionCount = mSectionCount;
    }

    public void setSectionInfos(List<SectionInfo> mSectionInfos) {
        this.mSectionInfos = mSectionInfos;
    }
}
