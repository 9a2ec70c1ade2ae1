/*
 * Fetches the list of creatable courses with up to five attempts, shows the first one, and lets
 * the user switch course through a drop-down popup, pick a start hour and minute, and select
 * calendar cells up to the course's chapter count. The chosen course, start time and selected
 * cells live in static fields, so they outlive this instance. The action button copies the
 * calendar selection into the static map and opens the preview screen for a result. A positive
 * result from the preview finishes this screen with RESULT_OK, and onDestroy resets the static
 * state.
 */
package com.mellatec.dafan.app.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.component.SimplePopup;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.data.CreateCourseInfo;
import com.mellatec.dafan.core.data.CreateCourseInfoResult;
import com.mellatec.dafan.core.data.TeacherAPI;
import com.mellatec.dafan.view.CalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import ui.dialog.ButtonDialog;
import ui.dialog.DialogItem;
import ui.dialog.TimePickDialog;
import ui.dialog.WaitingDialog;

public class AddCourseActivity extends StickActionBarActivity {
    private Button selectCourseButton;
    private Button selectStartTimeButton;
    private Button selectEndTimeButton;
    private CalendarView calendarView;
    private TextView calendarLabel;
    private WaitingDialog loadingDialog;
    private TimePickDialog timePickerDialog;
    private SimplePopup coursePopup;
    /**
     * Boolean extra carried by the preview screen's result intent; true means the course was added
     * and this screen should close with RESULT_OK.
     */
    public final static String EXTRA_ADD_COURSE = "add_course";

    /**
     * Set only by a successful load; the popup list and every course lookup read from it.
     */
    private List<CreateCourseInfo> courseInfos;
    /**
     * Static and package-visible, like the start time and the cell map below, so the values live
     * beyond this instance; onDestroy puts them back to null or zero.
     */
    static CreateCourseInfo selectedCourse;
    static int startHour;
    static int startMinute;
    /**
     * Replaced with the calendar's current selection each time the preview is opened.
     */
    static LinkedHashMap<Long, Long> selectedCalendarCells = new LinkedHashMap<Long, Long>();
    private static final int REQUEST_CODE_PREVIEW = 23;

    /**
     * Number of load attempts in the current round; reset to zero on success or after giving up.
     */
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("添加课程");
        setActionText("预览");
        setContentView(R.layout.add_course_layout);
        selectCourseButton = (Button)findViewById(R.id.select_course);
        selectStartTimeButton = (Button)findViewById(R.id.select_start_time);
        selectEndTimeButton = (Button)findViewById(R.id.select_end_time);
        calendarView = (CalendarView)findViewById(R.id.course_calendar);
        calendarLabel = (TextView)findViewById(R.id.course_calendar_label);
        // Only the course and start-time buttons get click handling; the end time is always
        // derived from the start time.
        selectCourseButton.setOnClickListener(this);
        selectStartTimeButton.setOnClickListener(this);
        loadingDialog = new WaitingDialog(this);
        loadingDialog.setMessage("数据获取中，请稍后...");
        // The waiting dialog stays up until loadCourses succeeds or gives up.
        loadingDialog.show();
        loadCourses();
    }

    private void loadCourses(){
        // Counted before the request, so the first call makes it 1. Tracing failures: attempts 1
        // to 4 each retry, and on attempt 5 the check 5 < 5 is false, so at most five requests are
        // made before the screen closes.
        retryCount++;
        TeacherAPI.createCourse(new BaseAPI.APIRequestListener<CreateCourseInfoResult>() {
            @Override
            public void onAPIRequestFail(CreateCourseInfoResult apiResult, String errorMsg) {
                if (retryCount < 5) {
                    loadCourses();
                } else {
                    retryCount = 0;
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    finish();
                }
            }

            @Override
            public void onAPIRequestSuccess(CreateCourseInfoResult apiResult) {
                courseInfos = apiResult.getInfos();
                retryCount = 0;
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // With no courses there is nothing to schedule, so the screen closes instead of
                // showing empty controls.
                if (courseInfos.isEmpty()) {
                    finish();
                    return;
                }
                // Defaults are the first course, the current hour of day and minute 0; for
                // example, opening at 14:37 shows 14:00 to 15:00.
                selectedCourse = courseInfos.get(0);
                updateCourseText();
                startHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                startMinute = 0;
                calendarLabel.setText(String.format("课时安排(共指定%d课时)", selectedCourse.getChapterInfos().size()));
                updateTimeText();
                refreshCalendar();
            }
        });
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.select_course) {
            List<DialogItem> itemList = new ArrayList<DialogItem>();
            // Each popup item's id is the course's text book id, which the click listener later
            // maps back to a course.
            for (CreateCourseInfo courseInfo : courseInfos) {
                int courseId = courseInfo.getTextBookId();
                String name = String.format("%s %d/%d课时", courseInfo.getName(), courseInfo.getPrice(), courseInfo.getChapterInfos().size());
                DialogItem item = new DialogItem(courseId, 0, name);
                itemList.add(item);
            }
            DialogItem[] items = new DialogItem[itemList.size()];
            itemList.toArray(items);
            int width = selectCourseButton.getWidth() + DisplayUtils.dpToPx(2);
            DialogItem.ItemClickListener itemClickListener = new DialogItem.ItemClickListener() {
                @Override
                public void onItemClick(DialogItem item, int position) {
                    CreateCourseInfo courseInfo = findCourseByTextBookId(item.getId());
                    // Re-picking the current course does nothing, so its calendar selection is
                    // kept; only a real change relabels and rebuilds the calendar.
                    if (courseInfo.getTextBookId() != selectedCourse.getTextBookId()) {
                        selectedCourse = courseInfo;
                        updateCourseText();
                        calendarLabel.setText(String.format("课时安排(共指定%d课时)", selectedCourse.getChapterInfos().size()));
                        refreshCalendar();
                    }
                }
            };
            coursePopup = new SimplePopup(this, width, R.drawable.bg_card, 0xff8fa1af, 0xffdadada, items, itemClickListener);;
            coursePopup.showDropDownWithOffset(selectCourseButton, -DisplayUtils.dpToPx(1), DisplayUtils.dpToPx(2));
        } else if (id == R.id.select_start_time) {
            // The picker opens at the current start time; the first callback stores the picked
            // values, and the second does nothing.
            timePickerDialog = new TimePickDialog(this, startHour, startMinute, new ButtonDialog.Callback<TimePickDialog>() {
                @Override
                public void onResult(TimePickDialog view) {
                    startHour = view.getHour();
                    startMinute = view.getMinute();
                    updateTimeText();
                }
            }, new ButtonDialog.Callback<TimePickDialog>() {
                @Override
                public void onResult(TimePickDialog view) {
                }
            });
            timePickerDialog.show();
        }

    }

    /**
     * Clears any previous selection and caps selection at the selected course's chapter count, so
     * switching course starts from an empty calendar.
     */
    private void refreshCalendar(){
        calendarView.clearSelection();
        calendarView.setIsEditModel(true);
        calendarView.setMaxSelect(selectedCourse.getChapterInfos().size());
        List<CalendarView.CalendarDay> calendarCells = new ArrayList<CalendarView.CalendarDay>();
        // The calendar is given a single cell built from the current time.
        calendarCells.add(new CalendarView.CalendarDay(Calendar.getInstance().getTimeInMillis(), "", false, false, false, null));
        calendarView.setCalendarCells(calendarCells);
    }

    private void updateTimeText() {
        selectStartTimeButton.setText(String.format("%02d:%02d", startHour, startMinute));
        // The end is always one hour after the start with the same minute, wrapping past midnight:
        // 23:30 gives 00:30.
        int endHour = (startHour + 1) % 24;
        selectEndTimeButton.setText(String.format("%02d:%02d", endHour, startMinute));
    }


    private void updateCourseText() {
        selectCourseButton.setText(String.format("%s %d/%d课时", selectedCourse.getName(),
                selectedCourse.getPrice(), selectedCourse.getChapterInfos().size()));
    }

    /**
     * Linear search over courseInfos; if no course has the id, the first course is returned, so a
     * non-empty list never yields null.
     */
    private CreateCourseInfo findCourseByTextBookId(int id) {
        for (CreateCourseInfo info:courseInfos) {
            if (info.getTextBookId() == id) {
                return info;
            }
        }
        return courseInfos.get(0);
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        // At least as many selected cells as the course has chapters are needed; with 8 chapters
        // and 6 cells, a toast asks for all 8 and nothing opens.
        if (calendarView.getSelectedCalendar().size() < selectedCourse.getChapterInfos().size()) {
            ToastUtils.showToast(String.format("课时不足，请选满%d个课时", selectedCourse.getChapterInfos().size()));
        } else {
            // The selection is copied into the static map before the preview is started.
            selectedCalendarCells = calendarView.getSelectedCalendar();
            CoursePreviewActivity.start(this, REQUEST_CODE_PREVIEW);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the preview request with the extra set to true closes this screen;
        // any other outcome leaves it open for editing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PREVIEW) {
                if (data != null) {
                    boolean addSuccess = data.getBooleanExtra(EXTRA_ADD_COURSE, false);
                    if (addSuccess) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialogs and the popup are dismissed on pause, so none stays showing after the
        // activity leaves the foreground.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (coursePopup != null) {
            coursePopup.dismiss();
        }
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the selected course's chapter list and resets all static selection state, so the
        // next instance starts from defaults.
        if (selectedCourse != null) {
            selectedCourse.getChapterInfos().clear();
        }
        selectedCourse = null;
        if (selectedCalendarCells != null) {
            selectedCalendarCells.clear();
        }
        selectedCalendarCells = null;
        startHour = 0;
        startMinute = 0;
    }

    /**
     * Opened for a result: the caller sees RESULT_OK only after the preview reports a successful
     * add.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AddCourseActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
