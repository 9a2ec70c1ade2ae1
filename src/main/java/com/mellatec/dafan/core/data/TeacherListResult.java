/*
 * A BaseListData typed to MainCourseInfo items, with no members of its own.
 */
package com.mellatec.dafan.core.data;

public class TeacherListResult extends BaseListData<MainCourseInfo> {


}
