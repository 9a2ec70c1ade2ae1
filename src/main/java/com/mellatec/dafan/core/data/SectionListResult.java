/*
 * Maps a response whose "info" holds a section id, a title and a list of SectionInfo under "list",
 * reached through getSectionListInfo and then its getters.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SectionListResult extends BaseData{

    @SerializedName("info")
    private SectionListInfo mSectionListInfo;

    public SectionListInfo getSectionListInfo() {
        return mSectionListInfo;
    }

    public static class SectionListInfo implements Serializable{
        @SerializedName("section_id")
        private int mSectionId;
        @SerializedName("title")
        private String mTitle;
        /**
         * Starts empty for objects made with new; getSectionInfos hands out this list itself
         * rather than a copy.
         */
        @SerializedName("list")
        private List<SectionInfo> mSectionInfos = new ArrayList<SectionInfo>();

        public int getSectionId() {
            return mSectionId;
        }

        public String getTitle() {
            return mTitle;
        }

        public List<SectionInfo> getSectionInfos() {
            return mSectionInfos;
        }
    }
}
