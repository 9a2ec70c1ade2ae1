/*
 * Maps one timetable entry from JSON and turns entries into CalendarView.CalendarDay objects for
 * display. course_day is read as seconds and converted to milliseconds before it reaches
 * CalendarDay. The single-item convertTo passes true for both flags after the label. The list
 * version sets the second flag from whether the entry's day lies after today, then sorts the
 * result.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.dafan.view.CalendarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TimetableItem implements Serializable {

    @SerializedName("id")
    private int mId;

    @SerializedName("course_id")
    private int mCourseId;

    @SerializedName("userid")
    private String mUserId;

    @SerializedName("chapter_id")
    private int mChapterId;

    @SerializedName("teacher_id")
    private int mTeacherId;

    /**
     * Seconds, not milliseconds: both convertTo methods go through TimeUnit.SECONDS.toMillis, so
     * 1500000000 becomes 1500000000000.
     */
    @SerializedName("course_day")
    private long mDate;

    @SerializedName("title")
    private String mLabel;

    @SerializedName("add_time")
    private long mAddTime;

    @SerializedName("status")
    private int mStatus;

    public int getId() {
        return mId;
    }

    public int getCourseId() {
        return mCourseId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getTeacherId() {
        return mTeacherId;
    }

    public long getDate() {
        return mDate;
    }

    public String getLabel() {
        return mLabel;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public int getChapterId() {
        return mChapterId;
    }

    public int getStatus() {
        return mStatus;
    }

    public static CalendarView.CalendarDay convertTo(TimetableItem item) {
        CalendarView.CalendarDay calendarDay = new CalendarView.CalendarDay(TimeUnit.SECONDS.toMillis(item.getDate()), item.getLabel(), true, true, false, item);
        return calendarDay;
    }

    public static List<CalendarView.CalendarDay> convertTo(List<TimetableItem> items) {
        List<CalendarView.CalendarDay> calendarDays = new ArrayList<>();
        // Read once before the loop so every entry is measured against the same moment.
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        for (TimetableItem item : items) {
            long dateMillis = TimeUnit.SECONDS.toMillis(item.getDate());
            // The flag is true only when daysBetween returns a positive count; a zero or negative
            // result gives false.
            CalendarView.CalendarDay calendarDay = new CalendarView.CalendarDay(dateMillis , item.getLabel(), true, CalendarView.CalendarDay.daysBetween(timeInMillis, dateMillis) > 0, false, item);
            calendarDays.add(calendarDay);
        }
        // Orders the list by CalendarDay's compareTo, so the returned order does not follow the
        // input order.
        Collections.sort(calendarDays);
        return calendarDays;
    }
}
