/*
 * Maps a response whose "info" object is one SectionInfo, returned by getSectionInfo.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

public class SectionResult extends BaseData{

    @SerializedName("info")
    private SectionInfo mSectionInfo;

    public SectionInfo getSectionInfo() {
        return mSectionInfo;
    }

}
