/*
 * Shows a pull-to-refresh, paged list of courses and leaves the actual request to subclasses.
 * onCreate builds the list, a loading and retry view and a load-more footer, then calls
 * loadCourses with offset 0. A subclass overrides loadCourses, calls super so the footer shows it
 * is loading, and reports back through onLoadSuccess or onLoadFailed. The shared offsetId field
 * carries the server's next-page cursor between requests. First load, retry and pull-to-refresh
 * reset it to 0, which makes the next success replace the rows instead of appending. isTeacherList
 * switches each row between a teacher layout and a course layout.
 */
package com.mellatec.dafan.app.course;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatec.common.DownloadState;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dragupdatelist.DragUpdateListener;
import com.mellatec.common.dragupdatelist.DragUpdateListView;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.ListPositionUtils;
import com.mellatec.common.view.LoadingView;
import com.mellatec.common.view.LoadMoreFooter;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.course.classroom.ClassRoomActivity;
import com.mellatec.dafan.app.course.classroom.FreeTrialManager;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.MainCourseInfo;
import com.mellatec.dafan.core.data.MainCourseListResult;
import com.mellatec.dafan.core.data.TeacherInfo;
import com.mellatec.dafan.view.RateView;

import account.AccountManager;
import adapter.DataAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class MoreCourseActivity  extends StickActionBarActivity implements AdapterView.OnItemClickListener, DragUpdateListener.OnStartRefreshListener {
    private DragUpdateListView listView;
    private LoadingView emptyHelper;
    private LoadMoreFooter footerView;
    private CourseAdapter adapter;
    /**
     * Rows gathered across pages. The same list is handed to the adapter after each success and
     * checked for emptiness after a failure.
     */
    private List<MainCourseInfo> courses = new ArrayList<>();
    /**
     * Paging cursor sent with each request. A value of 0 asks for the first page; after a success
     * it holds the offset the server returned for the next page.
     */
    private int offsetId ;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.more_course_layout);

        listView = (DragUpdateListView) findViewById(R.id.more_course_listview);
        // Retry shows the spinner again and restarts from the first page.
        emptyHelper = new LoadingView(this, new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                emptyHelper.showLoading(null);
                offsetId = 0;
                loadCourses(offsetId);
            }
        }, (ViewGroup) getContentContainer());
        // Tapping the footer requests the next page using the cursor kept from the last success.
        footerView = new LoadMoreFooter(getLayoutInflater(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCourses(offsetId);
            }
        });
        footerView.setState(DownloadState.IDLE);
        listView.addFooterView(footerView.getView());

        adapter = new CourseAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnStartRefreshListener(this);
        listView.setOnItemClickListener(this);

        // The footer already exists at this first load, because the base loadCourses sets its
        // state.
        offsetId = 0;
        emptyHelper.showLoading(null);
        loadCourses(offsetId);
    }

    /**
     * This base step only marks the footer as loading. Subclasses call it first and then send
     * their own request with the given offset.
     */
    protected  void loadCourses(int offset){
        footerView.setState(DownloadState.STARTED);
    }

    protected void onLoadSuccess(MainCourseListResult result){
        // offsetId is still 0 here when the response answers a first-load, refresh or retry
        // request, so the old rows are dropped before the new page is added.
        if(offsetId == 0){
            courses.clear();
        }
        // The cursor is replaced before the page is checked, so a later footer tap asks for the
        // page after this one.
        offsetId = result.getExtra().getOffsetId();
        List<MainCourseInfo> list = result.getInfos();
        // A null or empty page ends paging: the footer goes to COMPLETE and the adapter shows the
        // rows kept above.
        if(list != null && list.size() > 0){
            if(footerView != null){
                footerView.setState(DownloadState.SUCCESSFUL);
            }
            courses.addAll(list);
            if(adapter != null){
                adapter.setItems(courses);
            }
        }else{
            if(footerView != null){
                footerView.setState(DownloadState.COMPLETE);
            }
            if(adapter != null){
                adapter.setItems(courses);
            }
        }
        if(emptyHelper != null){
            emptyHelper.hide();
        }
        if(listView != null){
            listView.onRefreshComplete();
        }
        // A non-positive next offset means there are no further pages, and this overrides the
        // SUCCESSFUL state set above. For example, a page of 10 rows returned with next offset 0
        // leaves the footer COMPLETE.
        if(offsetId <= 0){
            if(footerView != null){
                footerView.setState(DownloadState.COMPLETE);
            }
        }
    }

    /**
     * offsetId is left unchanged, so a footer tap repeats the same page. With no rows yet, the
     * empty view shows its message with retry; otherwise the rows already loaded stay visible.
     */
    protected void onLoadFailed(BaseData baseData){
        if(footerView != null){
            footerView.setState(DownloadState.FAILED);
        }
        if(emptyHelper != null){
            if(courses.isEmpty()){
                emptyHelper.showMessage(null);
            }else{
                emptyHelper.hide();
            }
        }
        if(listView != null){
            listView.onRefreshComplete();
        }
    }

    /**
     * Each subclass supplies this. True shows nickname, description, learner count and rating;
     * false shows title, lesson time, status and topic.
     */
    protected abstract boolean isTeacherList();

    class CourseAdapter extends DataAdapter<MainCourseInfo>{
        public CourseAdapter(Context context){
            super(context);
        }

        @Override
        protected View createItemView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            // The holder is stored as the view's tag so bindItemView can reuse the looked-up child
            // views when rows are recycled.
            View view = layoutInflater.inflate(R.layout.main_course_item_layout, null, false);
            view.setTag(new ViewHolder(view));
            return view;
        }

        @Override
        protected void bindItemView(View view, final MainCourseInfo course, int position, ViewGroup parent) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // The avatar is requested at 90dp square, converted to pixels for the screen density.
            int dimen = DisplayUtils.dpToPx(90);
            ImageLoader.displayImage(holder.teacherCover, course.getAvatar(), dimen, dimen, R.drawable.icon_avatar_default);
            holder.timeText.setVisibility(isTeacherList() ? View.GONE : View.VISIBLE);
            holder.statusText.setVisibility(isTeacherList() ? View.GONE : View.VISIBLE);
            holder.issueText.setVisibility(isTeacherList() ? View.GONE : View.VISIBLE);
            holder.introText.setVisibility(isTeacherList() ? View.VISIBLE : View.GONE);
            holder.peopleText.setVisibility(isTeacherList() ? View.VISIBLE : View.GONE);
            holder.rateView.setVisibility(isTeacherList() ? View.VISIBLE : View.GONE);

            holder.bottomLine.setVisibility(View.VISIBLE);
            holder.titleText.setText(isTeacherList() ? course.getNickname() : course.getTitle());
            holder.timeText.setText(String.format("上课时间:%s", course.getLessonTimeDes()));
            holder.statusText.setText(course.getStatusName());
            holder.issueText.setText(String.format("主题：%s", course.getIssueTitle()));
            holder.introText.setText(course.getDesc());
            holder.peopleText.setText(String.format("%d人学习过", course.getStudentCount()));

            holder.rateView.setRate(course.getRate());

            // status 1: the classroom is currently active
            if(course.getCourseStatus() == 1 && !isTeacherList()){
                holder.activeIcon.setVisibility(View.VISIBLE);
                // A drawable is fetched from resources and started each time an active course row
                // is bound.
                AnimationDrawable animationDrawable = (AnimationDrawable) MoreCourseActivity.this.getResources().getDrawable(R.drawable.icon_room_active);
                holder.activeIcon.setImageDrawable(animationDrawable);
                animationDrawable.start();
            }else{
                // A recycled row that last showed an active course loses the icon here.
                holder.activeIcon.clearAnimation();
                holder.activeIcon.setVisibility(View.GONE);
            }

            // Listeners are set on every bind because a recycled view must point at the course now
            // bound to it.
            holder.teacherCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeacherInfoActivity.start(MoreCourseActivity.this, TeacherInfo.from(course));
                }
            });

            // The entry button appears only for course rows whose status is not 0.
            holder.entryText.setVisibility(course.getCourseStatus() == 0 || isTeacherList() ? View.GONE : View.VISIBLE);
            holder.entryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens unless the account manager accepts the user for this screen.
                    if(AccountManager.getInstance().accept(MoreCourseActivity.this)) {
                        // The course's own teacher goes straight into the classroom.
                        if (AccountManager.getInstance().getUserInfo().getUserId().equals(course.getTeacherUserId())) {
                            ClassRoomActivity.start(MoreCourseActivity.this, course.getCourseId());
                        } else {
                            // Other users go through the free-trial check. If it returns false the
                            // classroom opens at once; otherwise it opens only when the confirm
                            // callback fires.
                            if(!FreeTrialManager.getInstance().tryFreeTrial(MoreCourseActivity.this, course.getCourseId(),
                                new FreeTrialManager.TrialConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    ClassRoomActivity.start(MoreCourseActivity.this, course.getCourseId());
                                }
                            })){
                                ClassRoomActivity.start(MoreCourseActivity.this, course.getCourseId());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Caches a row's child views once for each inflated row.
     */
    class ViewHolder{
        public ViewHolder(View view){
            bottomLine = view.findViewById(R.id.main_item_bottom_line);
            teacherCover = (ImageView) view.findViewById(R.id.teacher_cover);
            activeIcon = (ImageView) view.findViewById(R.id.active_icon);
            entryText = (TextView) view.findViewById(R.id.course_entry);

            timeText = (TextView) view.findViewById(R.id.course_time);
            titleText = (TextView) view.findViewById(R.id.course_title);
            statusText = (TextView) view.findViewById(R.id.course_status);
            issueText = (TextView) view.findViewById(R.id.course_issue);

            introText = (TextView) view.findViewById(R.id.course_intro);
            peopleText = (TextView) view.findViewById(R.id.course_people);
            rateView = (RateView) view.findViewById(R.id.course_rate);
        }

        private View bottomLine;
        private ImageView teacherCover;
        private ImageView activeIcon;
        private TextView entryText;

        private TextView timeText;
        private TextView titleText;
        private TextView statusText;
        private TextView issueText;

        private TextView introText;
        private TextView peopleText;
        private RateView rateView;
    }

    @Override
    public void onStartRefresh() {
        // Pull-to-refresh restarts from the first page, and the success handler then clears the
        // old rows.
        offsetId = 0;
        loadCourses(offsetId);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Maps the list position to an adapter index while allowing for header views. Only a
        // non-negative index opens the course detail.
        int index = ListPositionUtils.getDataPosition(listView.getHeaderViewsCount(), position, adapter.getCount());
        if(index >= 0){
            MainCourseInfo info = adapter.getItem(index);
            CourseDetailActivity.start(this, info.getCourseId(), info.getTitle(), false);
        }
    }
}
