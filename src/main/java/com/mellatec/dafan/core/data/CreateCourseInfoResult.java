/*
 * Binds BaseListData to CreateCourseInfo so Gson can decode a list of them.
 */
package com.mellatec.dafan.core.data;

public class CreateCourseInfoResult extends BaseListData<CreateCourseInfo>{

}
