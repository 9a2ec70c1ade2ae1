/*
 * Holds values Gson reads from JSON: class time, course hour, invite price, price and course name.
 * All are ints except the name, and there are getters only.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SignParamInfo  implements Serializable{


    @SerializedName("class_time")
    private int mClassTime;

    /**
     * Same JSON key, "course_hour", that TeacherAPI.addCourse sends its comma-joined days under.
     */
    @SerializedName("course_hour")
    private int mCourseHour;

    @SerializedName("invite_price")
    private int mInvitePrice;

    @SerializedName("price")
    private int mPrice;

    @SerializedName("course_name")
    private String mCourseName;


    public int getClassTime() {
        return mClassTime;
    }

    public int getCourseHour() {
        return mCourseHour;
    }

    public int getInvitePrice() {
        return mInvitePrice;
    }

    public int getPrice() {
        return mPrice;
    }

    public String getCourseName() {
        return mCourseName;
    }
}
