/*
 * Shows a teacher's profile header above a pull-to-refresh list of that teacher's courses, and
 * sends each course row to its detail page or its classroom. Every launch, the first one through
 * onCreate included, goes through onNewIntent: the serialized TeacherInfo from the intent is drawn
 * at once, then CourseAPI is asked for the full detail while a waiting dialog shows. The API
 * callback redraws the header from the detail result and fills the course adapter, and pulling the
 * list repeats the same request with the stored teacher id. Course-row button taps act only while
 * actionBarEnabled is true and then switch it off.
 */
package com.mellatec.dafan.app.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import account.AccountManager;
import adapter.DataAdapter;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dragupdatelist.DragUpdateListView;
import com.mellatec.common.dragupdatelist.DragUpdateListener;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.ListPositionUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.course.classroom.ClassRoomActivity;
import com.mellatec.dafan.app.course.classroom.FreeTrialManager;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.CourseAPI;
import com.mellatec.dafan.core.data.CourseInfo;
import com.mellatec.dafan.core.data.TeacherDetailInfoResult;
import com.mellatec.dafan.core.data.TeacherInfo;
import com.mellatec.dafan.view.RateView;
import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;
import ui.dialog.WaitingDialog;

public class TeacherInfoActivity extends StickActionBarActivity implements AdapterView.OnItemClickListener,
        DragUpdateListener.OnStartRefreshListener {

    /**
     * The TeacherInfo travels as a Serializable extra under "teacher_info"; onNewIntent reads it
     * back under that key and needs its id.
     */
    public static void start(Context context, TeacherInfo teacherInfo) {
        context.startActivity(new Intent(context, TeacherInfoActivity.class)
                .putExtra("teacher_info", teacherInfo));
    }

    public static void startById(Context context, int teacherId) {
        // Only the id is known; the screen reads it from "teacher_info" and loads the rest.
        TeacherInfo teacherInfo = new TeacherInfo();
        teacherInfo.setId(teacherId);
        start(context, teacherInfo);
    }

    /**
     * Set by onNewIntent from the intent extra; its id is what every later refresh requests.
     */
    private TeacherInfo teacherInfo;

    private DragUpdateListView listView;
    private TeacherHeaderHolder headerHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("课程老师");
        setContentView(R.layout.teacher_info_layout);
        listView = (DragUpdateListView) findViewById(R.id.teacher_info_list);
        listView.setOnItemClickListener(this);
        listView.setOnStartRefreshListener(this);
        View header = LayoutInflater.from(this).inflate(R.layout.teacher_info_head_layout, null, false);
        listView.addHeaderView(header);
        headerHolder = new TeacherHeaderHolder(header);
        courseAdapter = new CourseAdapter(this);
        listView.setAdapter(courseAdapter);
        // Passing the launch intent to onNewIntent makes the first start and any redelivered
        // intent share one loading path.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without the extra nothing is drawn or requested and no dialog is shown.
        if(intent != null && intent.hasExtra("teacher_info")) {
            teacherInfo = (TeacherInfo) intent.getSerializableExtra("teacher_info");
            // The partial info is drawn first so the header is filled while the full detail is
            // still loading.
            showTeacherInfo(teacherInfo);
            loadTeacherInfo(teacherInfo.getId());
            // The dialog is created after the request is sent; the callbacks dismiss it only when
            // it exists and is showing.
            loadingDialog = new WaitingDialog(this);
            loadingDialog.show();
        }
    }

    private WaitingDialog loadingDialog;
    /**
     * Last detail object from the API, replaced on every successful load.
     */
    private TeacherDetailInfoResult.TeacherDetailInfo teacherDetail;
    /**
     * Draws the header from the intent's TeacherInfo; the nickname's drawables are cleared, and
     * the VIP icon is set only by showTeacherDetail.
     */
    private void showTeacherInfo(TeacherInfo teacherInfo) {
        int avatarSize = DisplayUtils.dpToPx(90);
        ImageLoader.displayImage(headerHolder.cover, teacherInfo.getAvatar(), avatarSize, avatarSize, R.drawable.icon_avatar_default);
        headerHolder.nickname.setText(teacherInfo.getNickName());
        headerHolder.nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // For example a count of 12 shows as "12人学习过".
        headerHolder.studentCount.setText(String.format("%d人学习过", teacherInfo.getRatePeopleCount()));
        headerHolder.rate.setRate(teacherInfo.getRate());
        headerHolder.intro.setText(teacherInfo.getDescription());
    }

    /**
     * Redraws the whole header from the API result, overwriting what showTeacherInfo put there.
     */
    private void showTeacherDetail(TeacherDetailInfoResult.TeacherDetailInfo teacherDetail) {
        int avatarSize = DisplayUtils.dpToPx(90);
        ImageLoader.displayImage(headerHolder.cover, teacherDetail.getAvatar(), avatarSize, avatarSize, R.drawable.icon_avatar_default);
        headerHolder.nickname.setText(teacherDetail.getNickName());
        // The VIP icon goes at the nickname's right end only when the VIP level is exactly 1; any
        // other level shows none.
        headerHolder.nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, teacherDetail.getVIPLevel() == 1 ? R.drawable.icon_vip : 0, 0);
        headerHolder.studentCount.setText(String.format("%d人学习过", teacherDetail.getRatePeopleCount()));
        headerHolder.rate.setRate(teacherDetail.getRate());
        // A null or empty description falls back to the teacher_info_default string.
        headerHolder.intro.setText(TextUtils.isEmpty(teacherDetail.getDescription()) ? getString(R.string.teacher_info_default) : teacherDetail.getDescription());
    }

    /**
     * Both callbacks dismiss the waiting dialog and call onRefreshComplete, so the dialog and the
     * list's refresh state are cleared whichever way the request ends; only success touches the
     * header and the course list.
     */
    private void loadTeacherInfo(final int teacherId) {
        CourseAPI.requestTeacherInfo(teacherId, new BaseAPI.APIRequestListener() {
            @Override
            public void onAPIRequestSuccess(Object result) {
                handleSuccess((TeacherDetailInfoResult) result);
            }

            @Override
            public void onAPIRequestFail(Object result, String errorMsg) {
                handleFail((TeacherDetailInfoResult) result, errorMsg);
            }

            public void handleSuccess(final TeacherDetailInfoResult result) {
                if(loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if(listView != null) {
                    listView.onRefreshComplete();
                }
                // The course rows come from the same detail object as the header, so both reflect
                // one response.
                teacherDetail = result.getTeacherDetailInfo();
                showTeacherDetail(teacherDetail);
                courseAdapter.setItems(teacherDetail.getCourseInfos());
            }

            public void handleFail(final TeacherDetailInfoResult result, String errorMsg) {
                if(loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if(listView != null) {
                    listView.onRefreshComplete();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include the header row, so the header count is passed in; only a result
        // of zero or more is treated as a course row.
        if(ListPositionUtils.getDataPosition(listView.getHeaderViewsCount(), position, courseAdapter.getCount()) >= 0) {

        }
    }

    @Override
    public void onStartRefresh() {
        // Pull-to-refresh re-requests with the id from the stored TeacherInfo; no waiting dialog
        // is created on this path.
        loadTeacherInfo(teacherInfo.getId());
    }

    /**
     * Holds the header's views, found once in onCreate and reused by both header drawing methods.
     */
    class TeacherHeaderHolder {

        private ImageView cover;
        private TextView nickname;
        private RateView rate;
        private TextView studentCount;
        private TextView intro;
        public TeacherHeaderHolder(View root) {
            cover = (ImageView) root.findViewById(R.id.teacher_cover);
            nickname = (TextView) root.findViewById(R.id.teacher_nickname);
            rate = (RateView) root.findViewById(R.id.teacher_rate);
            studentCount = (TextView) root.findViewById(R.id.student_count);
            intro = (TextView) root.findViewById(R.id.teacher_intro);
        }
    }

    private CourseAdapter courseAdapter;
    /**
     * Binds one row per CourseInfo; each row carries a button into the classroom and a button to
     * the course detail page.
     */
    class CourseAdapter extends DataAdapter<CourseInfo>{

        public CourseAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
            // The holder is stored in the tag so bindItemView never looks the children up again.
            View root = inflater.inflate(R.layout.teacher_course_item_layout, null, false);
            root.setTag(new CourseViewHolder(root));
            return root;
        }

        @Override
        protected void bindItemView(View root, final CourseInfo courseInfo, int position, ViewGroup parent) {
            CourseViewHolder holder = (CourseViewHolder) root.getTag();
            holder.courseName.setText(courseInfo.getTitle());
            holder.courseTime.setText(String.format("上课时间:%s", courseInfo.getStartEndTime()));
            // With price 200 and 10 classes the row reads "￥200/10课时".
            holder.coursePrice.setText(String.format("￥%d/%d课时", courseInfo.getPrice(), courseInfo.getClassCount()));
            holder.studentCount.setText(String.format("%d人报名...", courseInfo.getStudentApplyCount()));
            // The classroom entry is hidden while the course is in STATE_APPLY and shown for every
            // other status.
            holder.courseEntry.setVisibility(courseInfo.getCourseStatus() == CourseStatus.STATE_APPLY ? View.GONE : View.VISIBLE);
            // Network type 2 is Wi-Fi; on other networks the user is asked before entering the classroom
            holder.courseEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap does nothing while actionBarEnabled is false; once a tap gets past
                    // this check, the flag is set false even when the account check below fails.
                    if(actionBarEnabled) {
                        // Continues only when AccountManager.accept returns true for this
                        // activity.
                        if (AccountManager.getInstance().accept(TeacherInfoActivity.this)) {
                            // The course's own teacher skips the free-trial step and goes straight
                            // to the network check in the else branch.
                            if (!AccountManager.getInstance().getUserInfo().getUserId().equals(courseInfo.getTeacherUserId())) {
                                // If tryFreeTrial returns false, the classroom opens only when the
                                // listener's onConfirm runs; a true return proceeds at once
                                // through the same network check.
                                if (!FreeTrialManager.getInstance().tryFreeTrial(TeacherInfoActivity.this, courseInfo.getId(), new FreeTrialManager.TrialConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // Only a connected network of another type shows the
                                        // prompt; when nothing is connected the classroom starts
                                        // without asking.
                                        if (EnvironmentUtils.NetworkState.isConnected() && EnvironmentUtils.NetworkState.getNetworkType() != 2) {
                                            Dialogs.showAlertDialog(TeacherInfoActivity.this, "温馨提示", "非Wi-Fi网络环境会消耗你的手机流量，是否继续？", "进入", new ButtonDialog.Callback<MessageDialog>() {
                                                @Override
                                                public void onResult(MessageDialog dialog) {
                                                    // Only the "进入" button opens the classroom; "取消" is
                                                    // given no callback.
                                                    ClassRoomActivity.start(TeacherInfoActivity.this, courseInfo.getId());
                                                }
                                            }, "取消", null);
                                        } else {
                                            ClassRoomActivity.start(TeacherInfoActivity.this, courseInfo.getId());
                                        }
                                    }
                                })) {
                                    if (EnvironmentUtils.NetworkState.isConnected() && EnvironmentUtils.NetworkState.getNetworkType() != 2) {
                                        Dialogs.showAlertDialog(TeacherInfoActivity.this, "温馨提示", "非Wi-Fi网络环境会消耗你的手机流量，是否继续？", "进入", new ButtonDialog.Callback<MessageDialog>() {
                                            @Override
                                            public void onResult(MessageDialog dialog) {
                                                ClassRoomActivity.start(TeacherInfoActivity.this, courseInfo.getId());
                                            }
                                        }, "取消", null);
                                    } else {
                                        ClassRoomActivity.start(TeacherInfoActivity.this, courseInfo.getId());
                                    }
                                }
                            } else {
                                if (EnvironmentUtils.NetworkState.isConnected() && EnvironmentUtils.NetworkState.getNetworkType() != 2) {
                                    Dialogs.showAlertDialog(TeacherInfoActivity.this, "温馨提示", "非Wi-Fi网络环境会消耗你的手机流量，是否继续？", "进入", new ButtonDialog.Callback<MessageDialog>() {
                                        @Override
                                        public void onResult(MessageDialog dialog) {
                                            ClassRoomActivity.start(TeacherInfoActivity.this, courseInfo.getId());
                                        }
                                    }, "取消", null);
                                } else {
                                    ClassRoomActivity.start(TeacherInfoActivity.this, courseInfo.getId());
                                }
                            }
                        }
                        // Reached after every tap that passed the actionBarEnabled check, whether
                        // or not the account check passed or the classroom opened.
                        setActionBarEnabled(false);
                    }
                }
            });
            holder.courseDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same gate as the entry button: the detail page opens only while
                    // actionBarEnabled is true, and the flag is switched off right after.
                    if(actionBarEnabled) {
                        CourseDetailActivity.start(TeacherInfoActivity.this, courseInfo.getId(), courseInfo.getTitle(), false);
                        setActionBarEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Kept in each row's tag so binding reads six fields instead of searching the row's views.
     */
    class CourseViewHolder {

        private TextView courseName;
        private TextView courseTime;
        private TextView coursePrice;
        private TextView studentCount;
        private TextView courseEntry;
        private TextView courseDetail;

        public CourseViewHolder(View root) {
            courseName = (TextView) root.findViewById(R.id.course_name);
            courseTime = (TextView) root.findViewById(R.id.course_time);
            coursePrice = (TextView) root.findViewById(R.id.course_price);
            studentCount = (TextView) root.findViewById(R.id.student_count);
            courseEntry = (TextView) root.findViewById(R.id.course_entry);
            courseDetail = (TextView) root.findViewById(R.id.course_detail);
        }
    }
}
