/*
 * Integer codes for a member's role in a class: student 0, teacher 10.
 */
package com.mellatec.dafan.core.data;

public class ClassRole {

    public static final int ROLE_STUDENT = 0;

    public static final int ROLE_TEACHER = 10;
}
