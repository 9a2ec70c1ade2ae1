/*
 * Loads one course by the id in its launching intent and shows its price, lesson count,
 * teaching-time text and timetable on a calendar, with one action panel whose role is chosen from
 * login state, whether the user teaches the course, whether they have signed up and whether the
 * first lesson day has come. The field actionState is shared by the panel's click handler, the
 * save callback and onActivityResult, and decides what the next press does. A teacher with the
 * editable flag presses once to make the calendar selectable and again to save, which posts the
 * sorted chosen days paired in order with the existing timetable items. The detail is reloaded on
 * each new intent, on retry from the error page and on login. A successful apply or save finishes
 * the screen.
 */
package com.mellatec.dafan.app.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.course.classroom.CourseApplyActivity;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.CourseAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.CourseDetailResult;
import com.mellatec.dafan.core.data.TeacherAPI;
import com.mellatec.dafan.core.data.TimetableItem;
import com.mellatec.dafan.core.data.UserInfo;
import com.mellatec.dafan.view.CalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountManager;
import ui.dialog.WaitingDialog;
import phone.Dialer;

public class CourseDetailActivity extends StickActionBarActivity implements AccountManager.UserInfoListener, CalendarView.OnCellClickListener {
    /**
     * Action panel states; only STATE_CLOSED hides the panel, and STATE_SAVE is reached only from
     * STATE_EDIT.
     */
    private static final int STATE_APPLY = 0;
    private static final int STATE_EDIT = 1;
    private static final int STATE_SAVE = 2;
    private static final int STATE_CLOSED = 3;
    /**
     * Passed to CourseApplyActivity.start and matched again in onActivityResult.
     */
    public static final int REQUEST_APPLY_COURSE = 12;
    /**
     * Boolean extra that onActivityResult reads from the apply result; only true closes this
     * screen.
     */
    public static final String APPLY_RESULT_EXTRA = "apply_result";

    private CalendarView calendarView;
    private TextView extraInfoView;
    private View actionPanel;
    private TextView actionText;
    private View phoneCallView;

    /**
     * Comes from the "editable" extra and allows editing only when the user is also the course's
     * teacher.
     */
    private boolean editable = false;
    private int actionState = STATE_CLOSED;
    /**
     * Null until the first successful load, and replaced on every reload; showCourseDetail skips
     * all work while it is null.
     */
    private CourseDetailResult.CourseDetailInfo courseDetail;
    private WaitingDialog saveDialog;
    /**
     * Kept so retry and login can reload the same course; it is 0 when the launching intent has no
     * "course_id".
     */
    private int courseId;
    private String courseTitle;
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle o) {
        super.onCreate(o);
        setActionText("详情");
        setContentView(R.layout.course_preview_layout);
        calendarView = (CalendarView) findViewById(R.id.calendar_view);
        calendarView.setIsEditModel(false);
        calendarView.setOnCalendarCellClickListener(this);
        extraInfoView = (TextView) findViewById(R.id.course_extra_info);
        actionPanel = findViewById(R.id.course_action_panel);
        actionText = (TextView) findViewById(R.id.course_action_txt);
        phoneCallView = findViewById(R.id.course_phone_call);
        phoneCallView.setVisibility(View.VISIBLE);
        // The retry handler reloads with whatever courseId holds at that moment.
        loadingView = new LoadingView(this, new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading(null);
                loadCourseDetail(courseId);
            }
        }, (ViewGroup) getContentContainer());
        // Must run after loadingView exists, because loadCourseDetail shows the loading page at
        // once.
        onNewIntent(getIntent());
        // Paired with removeListener in onDestroy so login events stop reaching a destroyed
        // screen.
        AccountManager.getInstance().addListener(this);
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        // The action bar button opens the general course introduction screen.
        CourseIntroActivity.start(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountManager.getInstance().removeListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            courseId = intent.getIntExtra("course_id", 0);
            courseTitle = intent.getStringExtra("course_title");
            editable = intent.getBooleanExtra("editable", false);
            // Temporary title; showCourseDetail replaces it with the loaded course title when that
            // is not empty.
            setTitle(TextUtils.isEmpty(courseTitle) ? "课程详情" : courseTitle);
            loadCourseDetail(courseId);
        }
    }

    /**
     * Sets the three extras that onNewIntent reads back.
     */
    public static void start(Context context, int courseId, String courseTitle, boolean editable) {
        context.startActivity(
                new Intent(context, CourseDetailActivity.class)
                        .putExtra("course_id", courseId)
                        .putExtra("course_title", courseTitle)
                        .putExtra("editable", editable));
    }

    /**
     * The label is set even when the state hides the panel, so a hidden panel can still carry
     * "已报名" or an empty label.
     */
    private void updateActionButton(int actionState, String actionText) {
        actionPanel.setVisibility(actionState == STATE_CLOSED ? View.GONE : View.VISIBLE);
        this.actionText.setText(actionText);
    }

    private void showCourseDetail(CourseDetailResult.CourseDetailInfo courseDetail) {
        if (courseDetail != null) {
            setTitle(TextUtils.isEmpty(courseDetail.getTitle()) ? "课程详情" : courseDetail.getTitle());
            // For price 200 and 10 lessons this gives "￥200/10课时，授课时间段为" followed by the time
            // text, and String.format writes "null" for a null time text.
            String info = String.format("￥%d/%d课时，授课时间段为%s", courseDetail.getPrice(), courseDetail.getLessonCount(), courseDetail.getLessonTimeDes());
            SpannableString text = new SpannableString(info);
            if (!TextUtils.isEmpty(courseDetail.getLessonTimeDes())) {
                ForegroundColorSpan orange = new ForegroundColorSpan(0xffda444f);
                // Colors the first match of the time text in the built string.
                int index = info.indexOf(courseDetail.getLessonTimeDes());
                text.setSpan(orange, index, index + courseDetail.getLessonTimeDes().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            extraInfoView.setText(text);
            // Lays out the timetable items as calendar cells; the calendar starts read-only with
            // no selection mode.
            calendarView.setCalendarCells(TimetableItem.convertTo(courseDetail.getTimetableItems()));
            calendarView.setChooseModel(CalendarView.SelectMode.NONE);
            calendarView.setIsEditModel(false);
            // The count selected right after loading becomes the maximum, and the save step later
            // insists the user reaches it.
            calendarView.setMaxSelect(calendarView.getSelectedCalendar().size());
            // The checks run in this order: a logged-out user always gets the apply state, and
            // past the first lesson day only the label changes. For a logged-in user who does not
            // teach the course, has sign id 0, has a user type other than 1 and whose first lesson
            // is tomorrow, the fourth branch yields STATE_APPLY with "立即报名".
            if (!AccountManager.getInstance().isLoggedIn()) {
                actionState = STATE_APPLY;
                updateActionButton(actionState, isCourseEnded() ? "报名已结束" : "立即报名");
            } else if (isSelfTeacher() && editable) {
                actionState = STATE_EDIT;
                updateActionButton(actionState, "编辑课时");
            } else if (hasSigned()) {
                actionState = STATE_CLOSED;
                updateActionButton(actionState, isSelfTeacher() ? "不能报名" : (AccountManager.getInstance().getUserInfo().getUserType() == 1 ? "" : "已报名"));
            } else if (AccountManager.getInstance().getUserInfo().getUserType() != 1 && !isSelfTeacher() && !isCourseEnded()) {
                actionState = STATE_APPLY;
                updateActionButton(actionState, "立即报名");
            } else {
                actionState = STATE_CLOSED;
                updateActionButton(actionState, isCourseEnded() ? "报名已结束" : "不能报名");
            }
            // The handler reads actionState when pressed, so later state changes take effect
            // without registering it again.
            actionPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (actionState) {
                        case STATE_APPLY:
                            // The apply screen opens only when the account manager's accept check
                            // returns true.
                            if (AccountManager.getInstance().accept(CourseDetailActivity.this)) {
                                CourseApplyActivity.start(CourseDetailActivity.this, CourseDetailActivity.this.courseDetail, REQUEST_APPLY_COURSE);
                            }
                            break;
                        case STATE_EDIT:
                            // First press of edit: the calendar becomes a multi-select editor and
                            // the next press goes to the save branch.
                            actionState = STATE_SAVE;
                            calendarView.setChooseModel(CalendarView.SelectMode.MULTI);
                            calendarView.setIsEditModel(true);
                            updateActionButton(actionState, "保存");
                            break;
                        case STATE_SAVE:
                            // With fewer days chosen than the maximum, a toast asks for the full
                            // count and the panel stays in the save state.
                            if (calendarView.getSelectedCalendar().size() < calendarView.getMaxSelect()) {
                                ToastUtils.showToast(String.format("请选满%d个课时", calendarView.getMaxSelect()));
                                return;
                            }
                            saveDialog = new WaitingDialog(CourseDetailActivity.this);
                            saveDialog.setMessage("正在保存，请稍后...");
                            saveDialog.show();
                            // Selected values are millisecond timestamps, and sorting them puts
                            // the earliest chosen day with timetable item 0. Values 172800000 and
                            // 86400000 sort to 86400000, 172800000 and are sent as course_day
                            // 86400 for item 0 and 172800 for item 1.
                            final List<Long> sortDays = new ArrayList<Long>(calendarView.getSelectedCalendar().values());
                            Collections.sort(sortDays);
                            final List<TimetableItem> timetables = CourseDetailActivity.this.courseDetail.getTimetableItems();
                            JSONArray courses = new JSONArray();
                            try {
                                // pair the sorted chosen days with the existing timetable items in order
                                for (int i = 0; i < sortDays.size(); i++) {
                                    JSONObject o = new JSONObject();
                                    // The pairing relies on no more days being chosen than there
                                    // are timetable items.
                                    o.put("id", timetables.get(i).getId());
                                    o.put("course_day", TimeUnit.MILLISECONDS.toSeconds(sortDays.get(i)));
                                    courses.put(o);
                                }
                            } catch (JSONException e) {
                                // On a JSON error only the entries built so far are sent.
                                e.printStackTrace();
                            }
                            // The generic listener callbacks cast the result to BaseData and pass
                            // it to the two named handlers.
                            TeacherAPI.updateCourse(courses.toString(), new BaseAPI.APIRequestListener() {
                                public void onSaveSucceeded(BaseData data) {
                                    if (saveDialog != null && saveDialog.isShowing()) {
                                        saveDialog.dismiss();
                                    }
                                    // The panel goes back to the edit state and the calendar back
                                    // to read-only before finish closes the screen.
                                    actionState = STATE_EDIT;
                                    updateActionButton(actionState, "编辑课时");
                                    calendarView.setIsEditModel(false);
                                    ToastUtils.showToast("编辑课时成功");
                                    finish();
                                }

                                public void onSaveFailed(BaseData data, String msg) {
                                    if (saveDialog != null && saveDialog.isShowing()) {
                                        saveDialog.dismiss();
                                    }
                                    // The failure toast shows the message carried in the response
                                    // data, not the msg parameter.
                                    ToastUtils.showToast(data.getMessage());
                                }

                                @Override
                                public void onAPIRequestSuccess(Object result) {
                                    onSaveSucceeded((BaseData) result);
                                }

                                @Override
                                public void onAPIRequestFail(Object result, String msg) {
                                    onSaveFailed((BaseData) result, msg);
                                }
                            });
                            break;
                    }
                }
            });
            phoneCallView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dials the number kept in the official_phone string resource.
                    Dialer.call(CourseDetailActivity.this, getString(R.string.official_phone));
                }
            });

        }
    }

    // the course counts as ended once the day of its first lesson has come
    private boolean isCourseEnded() {
        // Only year and day of year are compared, so time of day does not count: in the same year,
        // today day 100 against a first lesson on day 100 gives ended, and a first lesson on day
        // 101 does not. A null or empty timetable gives false, and item 0 is taken as the first
        // lesson.
        boolean ended = false;
        if (courseDetail != null && courseDetail.getTimetableItems() != null && !courseDetail.getTimetableItems().isEmpty()) {
            Calendar today = Calendar.getInstance();
            TimetableItem firstItem = courseDetail.getTimetableItems().get(0);
            Calendar firstDay = TimetableItem.convertTo(firstItem).getCalendar();
            ended = today.get(Calendar.YEAR) > firstDay.get(Calendar.YEAR) ||
                    (today.get(Calendar.YEAR) == firstDay.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) >= firstDay.get(Calendar.DAY_OF_YEAR));
        }
        return ended;
    }

    private boolean hasSigned() {
        // A positive sign id means the user has signed up; 0 or less means not.
        return courseDetail.getSignId() > 0;
    }

    private boolean isSelfTeacher() {
        UserInfo user = AccountManager.getInstance().getUserInfo();
        // Compares the current user's id with the course teacher's id; every call comes after the
        // login check in showCourseDetail.
        return user.getUserId().equals(courseDetail.getTeacherUserId());
    }

    /**
     * Shows the loading page, then on success hides it, stores the detail and renders it; on
     * failure the error page is shown instead.
     */
    private void loadCourseDetail(int courseId) {
        loadingView.showLoading(null);
        CourseAPI.requestCourseDetail(courseId, new BaseAPI.APIRequestListener() {
            public void handleResult(CourseDetailResult result) {
                if (loadingView != null) {
                    loadingView.hide();
                }
                // Stored in the field so the panel handler and isCourseEnded, hasSigned and
                // isSelfTeacher all read this latest detail.
                courseDetail = result.getCourseDetailInfo();
                showCourseDetail(courseDetail);
            }

            public void handleError(CourseDetailResult result, String errorMsg) {
                // The error page offers the retry that loadingView was built with.
                if (loadingView != null) {
                    loadingView.showError(errorMsg);
                }
            }

            @Override
            public void onAPIRequestSuccess(Object result) {
                handleResult((CourseDetailResult) result);
            }

            @Override
            public void onAPIRequestFail(Object result, String errorMsg) {
                handleError((CourseDetailResult) result, errorMsg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, request code or missing data leaves the screen as it is.
        if (resultCode == RESULT_OK && requestCode == REQUEST_APPLY_COURSE && data != null) {
            if (data.getBooleanExtra(APPLY_RESULT_EXTRA, false)) {
                actionState = STATE_CLOSED;
                updateActionButton(actionState, "已报名");
                finish();
            }
        }
    }

    @Override
    public void onLogin(UserInfo user) {
        // Reloading recomputes the action panel for the newly logged-in user.
        loadCourseDetail(courseId);
    }

    @Override
    public void onLogout(UserInfo user) {
    }

    @Override
    public void onUserInfoChanged(UserInfo user) {

    }


    @Override
    public void onCellClick(CalendarView.CalendarDay day) {
        Object tag = day.getTag();
        if (tag instanceof TimetableItem) {
            TimetableItem courseItem = (TimetableItem) tag;
        }
    }
}
