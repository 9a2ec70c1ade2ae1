/*
 * Shows a class's timetable in a read-only calendar, fetching it from ClassAPI and reusing the
 * cached items afterwards. setClassId must be called before the first lazy load or refreshIfEmpty,
 * because both send the stored id.
 */
package com.mellatec.dafan.app.course.classroom;

import android.support.annotation.Nullable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.ClassAPI;
import com.mellatec.dafan.core.data.ClassTimetableResult;
import com.mellatec.dafan.core.data.TimetableItem;
import com.mellatec.dafan.view.CalendarView;

import java.util.ArrayList;
import java.util.List;

public class ClassTimetableFragment extends BaseFragment {

    private CalendarView calendarView;
    /**
     * Starts empty and is replaced only by a successful response that arrives while the view
     * exists; an empty list is what triggers a fetch.
     */
    List<TimetableItem> timetableItems = new ArrayList<>();
    private int classId;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.class_timetable_layout, null, false);
        calendarView = (CalendarView) view.findViewById(R.id.calendar_view);
        // No selection mode and no edit mode, so the calendar only displays cells.
        calendarView.setChooseModel(CalendarView.SelectMode.NONE);
        calendarView.setIsEditModel(false);
        return view;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    @Override
    protected void onLazyLoad() {
        // Cached items are redrawn without a request; an empty cache fetches instead.
        if(timetableItems == null || timetableItems.isEmpty()) {
            requestTimetable(classId);
        } else {
            calendarView.setCalendarCells(TimetableItem.convertTo(timetableItems));
        }
    }

    /**
     * Unlike onLazyLoad this never redraws cached items; it only fetches when nothing is cached.
     */
    public void refreshIfEmpty() {
        if(timetableItems == null || timetableItems.isEmpty()) {
            requestTimetable(classId);
        }
    }

    private void requestTimetable(int classId) {
        ClassAPI.requestTimetable(classId, new BaseAPI.APIRequestListener() {
            @Override
            public void onAPIRequestSuccess(Object result) {
                handleSuccess((ClassTimetableResult) result);
            }

            @Override
            public void onAPIRequestFail(Object result, String errorMsg) {
                handleFail((ClassTimetableResult) result, errorMsg);
            }

            public void handleSuccess(ClassTimetableResult result) {
                ArrayList<TimetableItem> items = result.getInfos();
                // A response that arrives before the view exists is dropped, so the cache stays
                // empty and the next lazy load or refreshIfEmpty asks again.
                if(calendarView != null) {
                    timetableItems = items;
                    calendarView.setCalendarCells(TimetableItem.convertTo(timetableItems));
                }
            }

            // A failure leaves the cache as it was, so an empty cache is fetched again on the next
            // call.
            public void handleFail(ClassTimetableResult result, String errorMessage) {}
        });
    }
}
