package com.mellatec.dafan.core.data;

/**
 * Binds BaseListData's element type to MainCourseInfo and adds no members.
 */
public class MainCourseListResult extends BaseListData<MainCourseInfo>
{
}
