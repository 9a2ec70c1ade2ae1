/*
 * Response whose "info" object is read as one ChapterInfo, or left null when that key is missing.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

public class ChapterResult extends BaseData {
    @SerializedName("info")
    private ChapterInfo mChapterInfo;

    public ChapterInfo getChapterInfo() {
        return mChapterInfo;
    }
}
