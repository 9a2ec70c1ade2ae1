/*
 * Models a course introduction response: info decodes into one CourseIntro with title, image,
 * current and market price, lesson and student counts, and a list of LessonContent items, each a
 * title and content pair. All fields are read-only after Gson fills them.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseIntroResult extends BaseData {

    /**
     * Null when the response has no info key.
     */
    @SerializedName("info")
    private CourseIntro mCourseIntro;

    public static class LessonContent implements Serializable {
        @SerializedName("title")
        private String mTitle;
        @SerializedName("content")
        private String mContent;

        public String getTitle() {
            return mTitle;
        }

        public String getContent() {
            return mContent;
        }
    }

    public static class CourseIntro implements Serializable {
        @SerializedName("title")
        private String mTitle;
        @SerializedName("img")
        private String mImg;
        /**
         * Both prices are ints with no unit stated here; the keys rmb and marketprice differ from
         * the price key used by the other course types.
         */
        @SerializedName("rmb")
        private int mPrice;//现价
        @SerializedName("marketprice")
        private int mMarketPrice;//市场价
        @SerializedName("course_hour_count")
        private int mLessonCount;//课节数量
        @SerializedName("student_count")
        private int mStudentCount;

        /**
         * Starts empty, so a missing course_content key still yields a list.
         */
        @SerializedName("course_content")
        private List<LessonContent> mLessonContents = new ArrayList<LessonContent>();

        public String getTitle() {
            return mTitle;
        }

        public String getImg() {
            return mImg;
        }

        public int getPrice() {
            return mPrice;
        }

        public int getMarketPrice() {
            return mMarketPrice;
        }

        public List<LessonContent> getLessonContents() {
            return mLessonContents;
        }

        public int getLessonCount() {
            return mLessonCount;
        }

        public int getStudentCount() {
            return mStudentCount;
        }
    }

    public CourseIntro getCourseIntro() {
        return mCourseIntro;
    }
}
