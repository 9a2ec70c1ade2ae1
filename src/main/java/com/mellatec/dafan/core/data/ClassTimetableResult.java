/*
 * Binds BaseListData to TimetableItem so Gson can decode a class timetable list.
 */
package com.mellatec.dafan.core.data;

public class ClassTimetableResult extends BaseListData<TimetableItem> {
}
