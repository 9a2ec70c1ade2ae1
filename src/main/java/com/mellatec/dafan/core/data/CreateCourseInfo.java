/*
 * Describes one entry that Gson decodes for course creation: a name, textbook id, lesson count,
 * price and a list of ChapterInfo, all read-only.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CreateCourseInfo implements Serializable {

    @SerializedName("name")
    private String mName;
    @SerializedName("textbook_id")
    private int mTextBookId;
    @SerializedName("coursehours")
    private int mLessonCount;
    @SerializedName("price")
    private int mPrice; //原价
    /**
     * Starts empty, so a missing chapters key still gives a list; the getter returns this same
     * list.
     */
    @SerializedName("chapters")
    private List<ChapterInfo> mChapterInfos = new ArrayList<ChapterInfo>();

    public String getName() {
        return mName;
    }

    public int getTextBookId() {
        return mTextBookId;
    }

    public int getLessonCount() {
        return mLessonCount;
    }

    public int getPrice() {
        return mPrice;
    }

    public List<ChapterInfo> getChapterInfos() {
        return mChapterInfos;
    }
}
