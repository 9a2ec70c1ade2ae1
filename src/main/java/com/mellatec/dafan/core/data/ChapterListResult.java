/*
 * Response whose "info" object wraps a "list" array of ChapterInfo entries. Callers reach the
 * chapters through getChapterListInfo and then getChapterInfos.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChapterListResult extends BaseData {
    @SerializedName("info")
    private ChapterListInfo mChapterListInfo;

    /**
     * Null when "info" is missing. Only the inner list has an empty default.
     */
    public ChapterListInfo getChapterListInfo() {
        return mChapterListInfo;
    }

    public static class ChapterListInfo implements Serializable {
        @SerializedName("list")
        private List<ChapterInfo> mChapterInfos = new ArrayList<ChapterInfo>();

        public List<ChapterInfo> getChapterInfos() {
            return mChapterInfos;
        }
    }
}
