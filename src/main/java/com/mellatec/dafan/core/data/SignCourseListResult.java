/*
 * Response type for a list of MainCourseInfo items, with all list handling taken from
 * BaseListData.
 */
package com.mellatec.dafan.core.data;

public class SignCourseListResult extends BaseListData<MainCourseInfo> {


    public SignCourseListResult() {
    }
}
