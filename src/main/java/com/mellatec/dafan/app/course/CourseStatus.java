/*
 * Integer course states; TeacherInfoActivity hides the classroom entry for STATE_APPLY.
 */
package com.mellatec.dafan.app.course;

public class CourseStatus {

    public static final int STATE_APPLY = 0;
    public static final int STATE_EDIT = 1;
    public static final int STATE_CLOSED = 2;

}
