/*
 * Wraps a response whose info object holds two MainCourseInfo lists under signcourse and
 * teachercourse. Both lists start as empty ArrayLists, so a key missing from the JSON leaves an
 * empty list rather than null. getUserCourseWrap itself returns null when info is absent.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserCourseResult extends BaseData {

    @SerializedName("info")
    private UserCourseWrap mUserCourseWrap;

    public UserCourseWrap getUserCourseWrap() {
        return mUserCourseWrap;
    }

    public static class UserCourseWrap implements Serializable {
        @SerializedName("signcourse")
        private List<MainCourseInfo> mSignCourses = new ArrayList<MainCourseInfo>();

        @SerializedName("teachercourse")
        private List<MainCourseInfo> mTeacherCourses = new ArrayList<MainCourseInfo>();

        public List<MainCourseInfo> getSignCourses() {
            return mSignCourses;
        }

        public List<MainCourseInfo> getTeacherCourses() {
            return mTeacherCourses;
        }
    }
}
