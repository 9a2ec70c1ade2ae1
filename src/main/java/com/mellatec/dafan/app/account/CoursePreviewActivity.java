/*
 * Shows a read-only preview of a course being created, with every value taken from static fields
 * of AddCourseActivity. The price, the lesson count and the daily time range appear as text with
 * the range highlighted, and the chosen dates appear on a calendar labelled with chapter contents.
 * Tapping the action panel sends the course through TeacherAPI.addCourse. On success the activity
 * returns RESULT_OK with the "add_course" extra and closes. AddCourseActivity.selectedCourse,
 * startHour, startMinute and selectedCalendarCells must all be set before this activity is
 * launched.
 */
package com.mellatec.dafan.app.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.CreateCourseInfo;
import com.mellatec.dafan.core.data.TeacherAPI;
import com.mellatec.dafan.view.CalendarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoursePreviewActivity extends StickActionBarActivity {

    private CalendarView calendarView;
    private TextView extraInfoText;
    private View actionPanel;
    private TextView actionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_preview_layout);
        calendarView = (CalendarView) findViewById(R.id.calendar_view);
        calendarView.setIsEditModel(false);
        extraInfoText = (TextView) findViewById(R.id.course_extra_info);
        actionPanel = findViewById(R.id.course_action_panel);
        actionText = (TextView) findViewById(R.id.course_action_txt);
        calendarView.setIsEditModel(false);
        // The calendar is for viewing only: no selection mode and edit mode off, so the cells
        // cannot be changed here.
        calendarView.setChooseModel(CalendarView.SelectMode.NONE);
        setTitle(AddCourseActivity.selectedCourse.getName());
        showPreview();
    }

    /**
     * Uses startActivityForResult so the host receives RESULT_OK and the "add_course" extra after
     * a successful save.
     */
    public static void start(Activity host, int requestCode) {
        Intent intent = new Intent(host, CoursePreviewActivity.class);
        host.startActivityForResult(intent, requestCode);
    }

    private void showPreview() {
        CreateCourseInfo createCourseInfo = AddCourseActivity.selectedCourse;
        // The range always spans one hour and wraps past midnight through the modulo; for example,
        // a start of 23:30 gives "23:30-00:30".
        String lessonExtraTime = String.format("%02d:%02d-%02d:%02d", AddCourseActivity.startHour, AddCourseActivity.startMinute, (AddCourseActivity.startHour + 1) % 24,
                AddCourseActivity.startMinute);
        String tmpText = String.format("￥%d/%d课时，授课时间段为%s", createCourseInfo.getPrice(), createCourseInfo.getChapterInfos().size(), lessonExtraTime);
        SpannableString spannableString = new SpannableString(tmpText);
        if (!TextUtils.isEmpty(lessonExtraTime)) {
            ForegroundColorSpan highlightColor = new ForegroundColorSpan(0xffda444f);
            // The range holds colons, which the price and lesson count never do, so the first
            // match is the range at the end of the text, and only that part gets the colour.
            int index = tmpText.indexOf(lessonExtraTime);
            spannableString.setSpan(highlightColor, index, index + lessonExtraTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        extraInfoText.setText(spannableString);
        List<CalendarView.CalendarDay> calendarDays = new ArrayList<CalendarView.CalendarDay>();
        // The cell values are dates in milliseconds. Sorting them ascending pairs the earliest
        // date with the first chapter, the next date with the second, and so on. The list is final
        // because the save listener below reuses it.
        final List<Long> sortedCells = new ArrayList<Long>(AddCourseActivity.selectedCalendarCells.values());
        Collections.sort(sortedCells);
        for (int i = 0; i < sortedCells.size(); ++i) {
            // Index i is used on both lists, so the chapter list must hold at least as many
            // entries as there are selected cells.
            String chapter = createCourseInfo.getChapterInfos().get(i).getContent();
            CalendarView.CalendarDay calendarDay = new CalendarView.CalendarDay(sortedCells.get(i), chapter, true, true, false, null);
            calendarDays.add(calendarDay);
        }
        calendarView.setCalendarCells(calendarDays);
        actionPanel.setEnabled(true);
        calendarView.setIsEditModel(false);
        actionText.setText("保存");
        actionPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The start time is sent as four digits, e.g. hour 9 and minute 5 give "0905";
                // each date is sent as yyyy-MM-dd, in the same ascending order as the calendar.
                final String startTimeStr = String.format("%02d%02d", AddCourseActivity.startHour, AddCourseActivity.startMinute);
                final String[] timeList = new String[sortedCells.size()];
                for (int i = 0; i < sortedCells.size(); ++i) {
                    timeList[i] = TimeUtils.formatMillis(sortedCells.get(i), "yyyy-MM-dd");
                }
                TeacherAPI.addCourse(new BaseAPI.APIRequestListener<BaseData>() {

                    @Override
                    public void onAPIRequestSuccess(BaseData response) {
                        onCourseAdded(response);
                    }

                    @Override
                    public void onAPIRequestFail(BaseData response, String errorMsg) {
                        onCourseAddFailed(response, errorMsg);
                    }

                    public void onCourseAddFailed(BaseData response, String errorMsg) {
                        ToastUtils.showToast(TextUtils.isEmpty(errorMsg) ? "添加课程失败" : errorMsg);
                    };

                    public void onCourseAdded(BaseData response) {
                        // The extra lets the caller's onActivityResult tell that a course was
                        // actually added.
                        CoursePreviewActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtra("add_course", true));
                        ToastUtils.showToast("添加课程成功");
                        CoursePreviewActivity.this.finish();
                    };

                }, AddCourseActivity.selectedCourse.getTextBookId(), startTimeStr, timeList);
            }
        });
    }
}
