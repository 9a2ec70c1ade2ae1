/*
 * Lists the signed-in user's courses, taught courses first and then signed-up ones, from a
 * CourseAPI request. A LoadingView shows progress and retry, and an empty panel links to more
 * courses. CourseAdapter binds each row and uses signedCourseIds, filled during loading, to decide
 * whether the entry button opens lesson preparation or the classroom. Row, avatar and entry taps
 * check actionBarEnabled and then clear it, so one tap opens one screen. User type 1 gets an
 * add-course action whose RESULT_OK reloads the list; other logged-in users get an apply-teacher
 * action.
 */
package com.mellatec.dafan.app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import account.AccountManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.ListPositionUtils;
import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.R;
import adapter.DataAdapter;
import com.mellatec.dafan.app.course.ApplyCertActivity;
import com.mellatec.dafan.app.course.CourseDetailActivity;
import com.mellatec.dafan.app.course.MoreSignCourseActivity;
import com.mellatec.dafan.app.course.TeacherInfoActivity;
import com.mellatec.dafan.app.course.classroom.ClassRoomActivity;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.CourseAPI;
import com.mellatec.dafan.core.data.MainCourseInfo;
import com.mellatec.dafan.core.data.TeacherInfo;
import com.mellatec.dafan.core.data.UserCourseResult;
import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;
import com.mellatec.dafan.view.RateView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCourseActivity extends StickActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Backing list reused on every load: it is cleared, refilled and then handed to
     * adapter.setItems.
     */
    private List<MainCourseInfo> courses = new ArrayList<MainCourseInfo>();

    /**
     * Used as a set, with each key mapped to itself. Only signed-up courses are added, so
     * containsKey tells whether the user is a student of a course.
     */
    private HashMap<Integer, Integer> signedCourseIds = new HashMap<Integer, Integer>();

    private ListView courseListView;

    private CourseAdapter adapter;

    private LoadingView loadingView;

    private View emptyPanel;

    private Button goOrderButton;

    /**
     * Request code for AddCourseActivity; onActivityResult reloads only when this code comes back
     * with RESULT_OK.
     */
    private static final int addCourseRequestCode = 43;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle("我的课程");

        setContentView(R.layout.my_course_layout);

        // Type 1 users get the add-course text, other logged-in users get the apply-teacher text,
        // and logged-out users get no action text from this code.
        if (AccountManager.getInstance().isLoggedIn()
           && AccountManager.getInstance().getUserInfo().getUserType() == 1) {

            setActionText("添加课程");
        }
        // Other users can apply to become a teacher here.
        else if (AccountManager.getInstance().isLoggedIn()) {

            setActionText("申请老师");
        }

        this.emptyPanel = findViewById(R.id.no_course_panel);
        this.goOrderButton = (Button)findViewById(R.id.go_order_course);
        this.courseListView = (ListView)findViewById(R.id.my_course_listview);

        this.courseListView.setOnItemClickListener(this);

        this.adapter = new CourseAdapter(this);

        this.courseListView.setAdapter(this.adapter);

        // Retry shows the loading state again before reissuing the request.
        this.loadingView = new LoadingView(this, new LoadingView.OnRetryListener() {

            @Override
            public void onRetry() {

                loadingView.showLoading(null);
                loadUserCourses();
            }
        }, (ViewGroup)getContentContainer());

        // Hidden until a load completes; showUserCourses shows it only when no course came back.
        this.emptyPanel.setVisibility(View.GONE);
        this.goOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MoreSignCourseActivity.start(MyCourseActivity.this);
            }
        });

        loadUserCourses();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        // getDataPosition receives the header count, the tapped position and the item count. Only
        // a non-negative result opens a course, and only while actionBarEnabled is true.
        int index = ListPositionUtils.getDataPosition(this.courseListView.getHeaderViewsCount(), position, this.adapter.getCount());

        if (index >= 0 && this.actionBarEnabled) {

            MainCourseInfo info = this.adapter.getItem(index);

            CourseDetailActivity.start(this, info.getCourseId(), info.getTitle(), true);

            // Blocks further taps so a quick second tap cannot open a second detail screen.
            setActionBarEnabled(false);
        }
    }

    private void loadUserCourses() {

        CourseAPI.requestUserCourse(new BaseAPI.APIRequestListener() {

            @Override
            public void onAPIRequestSuccess(Object result) {

                showUserCourses((UserCourseResult)result);
            }

            @Override
            public void onAPIRequestFail(Object data, String errorMsg) {

                // On failure only the error state is shown, and the list keeps whatever it last
                // displayed.
                showLoadError((UserCourseResult)data, errorMsg);
            }

            public void showLoadError(UserCourseResult data, String errorMsg) {

                if (loadingView != null) {

                    loadingView.showError(null);
                }
            }

            public void showUserCourses(UserCourseResult data) {

                if (loadingView != null) {

                    loadingView.hide();
                }

                List<MainCourseInfo> teacherCourses = data.getUserCourseWrap().getTeacherCourses();

                List<MainCourseInfo> studentCourse = data.getUserCourseWrap().getSignCourses();

                // Both collections are cleared first, so a retry or a reload after adding a course
                // replaces the rows instead of appending to them.
                courses.clear();
                signedCourseIds.clear();

                // Example: 2 taught and 3 signed-up courses give 5 rows with the taught ones at
                // indices 0 and 1, while signedCourseIds holds only the 3 signed-up ids.
                if (teacherCourses != null && teacherCourses.size() > 0) {

                    // teacher's course first
                    courses.addAll(teacherCourses);
                }

                if (studentCourse != null && studentCourse.size() > 0) {

                    courses.addAll(studentCourse);

                    for (MainCourseInfo info : studentCourse) {

                        signedCourseIds.put(info.getCourseId(), info.getCourseId());
                    }
                }

                emptyPanel.setVisibility(courses.isEmpty() ? View.VISIBLE : View.GONE);

                adapter.setItems(courses);
            }
        });

    }

    /**
     * Declared as an inner class so its row listeners can read signedCourseIds and
     * actionBarEnabled and call setActionBarEnabled on the activity.
     */
    class CourseAdapter extends DataAdapter<MainCourseInfo> {

        public CourseAdapter(Context context) {

            super(context);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent) {

            View view = inflater.inflate(R.layout.my_course_item, null, false);

            // The holder is stored in the tag once per inflated row, and bindItemView reads it
            // back for every bind.
            view.setTag(new CourseViewHolder(view));

            return view;
        }

        @Override
        protected void bindItemView(View view, final MainCourseInfo course, int position, ViewGroup parent) {

            CourseViewHolder holder = (CourseViewHolder)view.getTag();

            // 90dp is converted to pixels for the avatar load size; the default avatar is passed
            // as the fallback drawable.
            int dp90 = DisplayUtils.dpToPx(90);
            ImageLoader.displayImage(holder.teacherCover, course.getAvatar(), dp90, dp90, R.drawable.icon_avatar_default);

            // Visibility is reset on every bind because list rows are recycled and must not keep a
            // previous course's state.
            holder.timeText.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.issueText.setVisibility(View.VISIBLE);

            holder.introText.setVisibility(View.GONE);
            holder.peopleText.setVisibility(View.GONE);
            holder.rateView.setVisibility(View.GONE);

            holder.bottomLine.setVisibility(View.VISIBLE);

            holder.titleText.setText(course.getTitle());
            holder.timeText.setText(String.format("上课时间:%s", course.getLessonTimeDes()));

            holder.statusText.setText(course.getStatusName());
            holder.issueText.setText(String.format("%d人报名", course.getSignCount()));

            // Status 1 shows the animated active icon, and the animation starts once it is set.
            // Any other status clears view animation and hides the icon.
            if (course.getCourseStatus() == 1) {

                holder.activeIcon.setVisibility(View.VISIBLE);
                AnimationDrawable mAnimation = (AnimationDrawable)MyCourseActivity.this.getResources().getDrawable(R.drawable.icon_room_active);

                holder.activeIcon.setImageDrawable(mAnimation);

                mAnimation.start();
            }
            else {

                holder.activeIcon.clearAnimation();
                holder.activeIcon.setVisibility(View.GONE);
            }

            // A new listener is set on each bind so it captures this row's course; a recycled row
            // then opens the right teacher.
            holder.teacherCover.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (actionBarEnabled) {
                        TeacherInfoActivity.start(MyCourseActivity.this, TeacherInfo.from(course));
                        setActionBarEnabled(false);
                    }
                }
            });

            // Because of the final "|| !course.isCourseOver()", the button shows for any course
            // that is not over and hides for every course that is over, whoever teaches it.
            holder.entryButton.setVisibility((AccountManager.getInstance().isLoggedIn()
                                             && AccountManager.getInstance()
                                                              .getUserInfo()
                                                              .getUserId()
                                                              .equals(course.getTeacherUserId()) && !course.isCourseOver())
                                             || !course.isCourseOver() ? View.VISIBLE : View.GONE);

            // A signed-up course with status 0 gets the preparation style and label; every other
            // course gets the enter-classroom style.
            if (signedCourseIds.containsKey(course.getCourseId()) && course.getCourseStatus() == 0) {

                holder.entryButton.setBackgroundResource(R.drawable.bg_mycourse_prepare);
                holder.entryButton.setText("课前预习");
            }
            else {

                holder.entryButton.setBackgroundResource(R.drawable.bg_button);
                holder.entryButton.setText("进入课堂");
            }

            holder.entryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (actionBarEnabled) {

                        // accept decides whether to continue; when it returns false no screen
                        // opens, but the action bar is still disabled below.
                        if (AccountManager.getInstance().accept(MyCourseActivity.this)) {

                            // Same test as the label above, so the button's text and its target
                            // screen always agree.
                            if (signedCourseIds.containsKey(course.getCourseId()) && course.getCourseStatus() == 0) {

                                CoursePrepareActivity.start(MyCourseActivity.this, course.getCourseId());
                            }
                            else {

                                // network type 2 is Wi-Fi
                                if (EnvironmentUtils.NetworkState.isAvailable() && EnvironmentUtils.NetworkState.getNetworkType() != 2) {

                                    // Runs only when a network is available and it is not type 2.
                                    // The confirm callback opens the classroom, and the cancel
                                    // button has a null callback, so cancelling does nothing.
                                    Dialogs.showAlertDialog(MyCourseActivity.this,
                                                            "温馨提示",
                                                            "非Wi-Fi网络环境会消耗你的手机流量，是否继续？",
                                                            "进入",
                                                            new ButtonDialog.Callback<MessageDialog>() {

                                                                @Override
                                                                public void onResult(MessageDialog dialog) {

                                                                    ClassRoomActivity.start(MyCourseActivity.this, course.getCourseId());
                                                                }
                                                            }, "取消", null);
                                }
                                else {

                                    // Reached on Wi-Fi or when no network is reported available;
                                    // the classroom opens without a prompt.
                                    ClassRoomActivity.start(MyCourseActivity.this, course.getCourseId());
                                }
                            }
                        }

                        setActionBarEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Caches the row's subviews once per inflation so bindItemView avoids repeated findViewById
     * calls.
     */
    class CourseViewHolder {

        private View bottomLine;

        private ImageView teacherCover;

        private ImageView activeIcon;

        private TextView titleText;

        private TextView timeText;

        private TextView statusText;

        private TextView entryButton;

        private TextView issueText;

        private TextView introText;

        private TextView peopleText;

        private RateView rateView;

        public CourseViewHolder(View view) {

            this.bottomLine = view.findViewById(R.id.main_item_bottom_line);
            this.teacherCover = (ImageView)view.findViewById(R.id.teacher_cover);
            this.activeIcon = (ImageView)view.findViewById(R.id.active_icon);
            this.entryButton = (TextView)view.findViewById(R.id.course_entry);
            this.timeText = (TextView)view.findViewById(R.id.course_time);
            this.titleText = (TextView)view.findViewById(R.id.course_title);
            this.statusText = (TextView)view.findViewById(R.id.course_status);
            this.issueText = (TextView)view.findViewById(R.id.course_issue);
            this.introText = (TextView)view.findViewById(R.id.course_intro);
            this.peopleText = (TextView)view.findViewById(R.id.course_people);
            this.rateView = (RateView)view.findViewById(R.id.course_rate);

        }
    }

    @Override
    protected void onActionClicked() {

        super.onActionClicked();

        // Repeats the type-1 test from onCreate: type 1 opens add course for a result, and any
        // other type opens the teacher application.
        if (AccountManager.getInstance().getUserInfo().getUserType() == 1) {

            AddCourseActivity.start(this, addCourseRequestCode);
        }
        else {

            ApplyCertActivity.start(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful add-course result triggers a reload; all other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == addCourseRequestCode) {

            loadUserCourses();
        }
    }

    /**
     * Starts with no extras; the list comes from the CourseAPI request made in onCreate.
     */
    public static void start(Context context) {

        context.startActivity(new Intent(context, MyCourseActivity.class));
    }
}
