/*
 * Shows the main course screen: a banner gallery on top and a stack of course sections below, all
 * filled from one CourseAPI.requestMainData call. loadMainData is the single fetch path. It runs
 * on the first lazy load while no banners are held, on pull-to-refresh, on the loading view's
 * retry, and on login or logout events from AccountManager, which the fragment subscribes to in
 * onCreate and leaves in onDestroy. A successful response replaces the banner list and the five
 * course lists, then buildCourseSections rebuilds every section view from scratch. Banner taps and
 * course-row taps route to classroom, chat, teacher, course detail and sign-up screens, most of
 * them gated by AccountManager.accept.
 */
package com.mellatec.dafan.app.course;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import account.AccountManager;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.mellatec.common.fragment.StickActionBarFragment;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.view.LoadingView;
import com.mellatec.common.view.PosterGallery;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.account.CoursePrepareActivity;
import com.mellatec.dafan.app.component.SimplePopup;
import com.mellatec.dafan.app.course.classroom.ClassRoomActivity;
import com.mellatec.dafan.app.course.classroom.FreeTrialManager;
import com.mellatec.dafan.app.extra.AdvanceActivity;
import com.mellatec.dafan.app.plaza.chatroom.ChatRoomActivity;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.CourseAPI;
import com.mellatec.dafan.core.data.BannerInfo;
import com.mellatec.dafan.core.data.ChannelInfo;
import com.mellatec.dafan.core.data.MainCourseInfo;
import com.mellatec.dafan.core.data.MainDataResult;
import com.mellatec.dafan.core.data.TeacherInfo;
import com.mellatec.dafan.core.data.UserInfo;
import com.mellatec.dafan.view.RateView;

import java.util.ArrayList;
import java.util.List;

import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;

public class MainCourseFragment extends StickActionBarFragment implements AccountManager.UserInfoListener {
    private static final int pageSize = 12;
    SimplePopup pauseHelper;
    private PosterGallery posterGallery;
    private LinearLayout courseContainer;
    private LoadingView loadingView;
    /**
     * Backs the poster adapter: getCount and getView read this field on each call, so loadMainData
     * can swap in a new list reference and the gallery sees it. It starts empty, and onLazyLoad
     * treats empty as nothing loaded yet.
     */
    private List<BannerInfo> bannerList = new ArrayList<>();
    /**
     * The five course lists are replaced wholesale by each successful fetch and become null if the
     * response has no such group; buildCourseSections null-checks each one before use.
     */
    private List<MainCourseInfo> userCourseList = new ArrayList<>();
    private List<MainCourseInfo> teacherCourseList = new ArrayList<>();
    private List<MainCourseInfo> classCourseList = new ArrayList<>();
    private List<MainCourseInfo> signCourseList = new ArrayList<>();
    private List<MainCourseInfo> otherTeacherCourseList = new ArrayList<>();
    private PullToRefreshScrollView refreshScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy, so onLogin and onLogout reach this fragment for
        // its whole lifetime.
        AccountManager.getInstance().addListener(this);

    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the root is later cast to ViewGroup for LoadingView, so the
        // layout's root must be a ViewGroup.
        View v = inflater.inflate(R.layout.main_course_layout, null, false);
        refreshScrollView = (PullToRefreshScrollView) v.findViewById(R.id.pulltorefreshscroll_view);
        posterGallery = (PosterGallery) v.findViewById(R.id.poster_gallery);
        courseContainer = (LinearLayout) v.findViewById(R.id.course_viewgroup);
        refreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Pull-to-refresh reuses the same fetch; both the success and failure callbacks
                // call onRefreshComplete to end the pull state.
                loadMainData();
            }
        });
        posterGallery.setOnPosterClickListener(new PosterGallery.OnPosterClickListener() {
            @Override
            public void onPosterClick(int position) {
                // position indexes bannerList directly, so the gallery's position must match the
                // current list; a banner type matching no case does nothing.
                final BannerInfo banner = bannerList.get(position);
                switch (banner.getType()) {
                    case BannerInfo.TYPE_WEB:
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getUrl())));
                        } catch (ActivityNotFoundException e) {
                            // A URL that no installed app can open is logged instead of crashing.
                            e.printStackTrace();
                        }
                        break;
                    case BannerInfo.TYPE_CLASS_ROOM:
                        // Classroom banners need AccountManager.accept first. If tryFreeTrial
                        // returns true, it has taken over and calls onConfirm to enter; if it
                        // returns false, no trial step applies and the classroom opens at once.
                        if (AccountManager.getInstance().accept(getActivity())) {
                            if (!FreeTrialManager.getInstance().tryFreeTrial(getActivity(), banner.getId(), new FreeTrialManager.TrialConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    ClassRoomActivity.start(getActivity(), banner.getId());
                                }
                            })) {
                                ClassRoomActivity.start(getActivity(), banner.getId());
                            }
                        }
                        break;
                    case BannerInfo.TYPE_CHAT_ROOM:
                        if (AccountManager.getInstance().accept(getActivity())) {
                            // Builds a ChannelInfo holding just the banner id to hand to the chat
                            // room.
                            ChannelInfo channel = new ChannelInfo();
                            channel.setId(banner.getId());
                            ChatRoomActivity.start(getActivity(), channel, 1);
                        }

                        break;
                    case BannerInfo.TYPE_TEACHER_INFO:
                        // Teacher and course banners open without the accept check, unlike
                        // classroom and chat room banners.
                        TeacherInfo teacher = new TeacherInfo();
                        teacher.setId(banner.getId());
                        TeacherInfoActivity.start(getActivity(), teacher);
                        break;
                    case BannerInfo.TYPE_COURSE_INFO:
                        // Passes an empty title; the banner supplies only the course id here.
                        CourseDetailActivity.start(getActivity(), banner.getId(), "", false);
                        break;
                    case BannerInfo.TYPE_VIDEO_LIST:
                        // Video-list banners send a broadcast with this action instead of starting
                        // an activity.
                        getActivity().sendBroadcast(new Intent("action_show_video_list"));
                        break;
                    case BannerInfo.TYPE_COURSE_INTRO:
                        CourseIntroActivity.start(getActivity());
                        break;
                }
            }
        });
        posterGallery.setAdapter(new PosterGallery.PosterAdapter() {
            @Override
            public View getView(int position, ViewGroup parent) {
                // Each poster is a fresh ImageView loaded at full screen width and the
                // banner_height dimension, with img_gallery_default as the placeholder resource.
                ImageView imageView = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.poster_item_layout, null, false);
                ImageLoader.displayImage(imageView, bannerList.get(position).getImage(), DisplayUtils.getScreenWidth(),
                        (int) getResources().getDimension(R.dimen.banner_height), R.drawable.img_gallery_default);
                return imageView;
            }

            @Override
            public int getCount() {
                return bannerList.size();
            }
        });
        // Started even while bannerList is empty; loadMainData starts it again once banners
        // arrive.
        posterGallery.start();
        // LoadingView overlays the root view; its retry switches back to the loading state before
        // refetching.
        loadingView = new LoadingView(getActivity(), new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading(null);
                loadMainData();
            }
        }, (ViewGroup) v);
        // The action button reads 快速报名 (quick sign-up) with a profile icon on its left;
        // onActionClicked handles the tap.
        setActionText("快速报名");
        getActionTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_profile_entry, 0, 0, 0);
        return v;
    }

    private boolean isTeacher() {
        return AccountManager.getInstance().getUserInfo().getUserType() == 2;
    }

    private boolean isStudent() {
        return AccountManager.getInstance().getUserInfo().getUserType() == 1;
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        // Quick sign-up opens only when AccountManager.accept lets the current user through.
        if (AccountManager.getInstance().accept(getActivity())) {
            QuickApplyActivity.start(getActivity());

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any held popup when the fragment pauses.
        if (pauseHelper != null) {
            pauseHelper.dismiss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountManager.getInstance().removeListener(this);
    }

    @Override
    protected void onBackClicked() {
        // The back action opens AdvanceActivity without calling super.
        AdvanceActivity.start(getActivity());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("课程老师");
    }

    @Override
    protected void onLazyLoad() {
        // An empty banner list counts as not loaded, so the fetch runs on the first lazy load and
        // again on any later lazy load after the server returned no banners. With banners held, it
        // only hides the loading view and restarts the gallery.
        if (bannerList == null || bannerList.isEmpty()) {
            loadingView.showLoading(null);
            loadMainData();
        } else {
            loadingView.hide();
            if (bannerList == null || bannerList.isEmpty()) {
                posterGallery.setVisibility(View.GONE);
            } else {
                posterGallery.setVisibility(View.VISIBLE);
                posterGallery.start();
            }
        }
    }

    private void loadMainData() {
        CourseAPI.requestMainData(new BaseAPI.APIRequestListener<MainDataResult>() {
            @Override
            public void onAPIRequestSuccess(MainDataResult response) {
                // The callback can arrive after the fragment has detached; returning here keeps it
                // from touching views or starting anything then.
                if (getActivity() == null) {
                    return;
                }
                if (loadingView != null) {
                    loadingView.hide();
                }
                if (refreshScrollView != null) {
                    refreshScrollView.onRefreshComplete();
                }
                // The old list is cleared before the response is checked; if no banners come back,
                // bannerList stays as this emptied list rather than null, which keeps the adapter
                // and onLazyLoad's emptiness check working.
                bannerList.clear();
                List<BannerInfo> bannerInfos = response.getCourseDataWrap().getBannerInfos();
                if (bannerInfos != null && !bannerInfos.isEmpty()) {
                    // The response's own list becomes the adapter's data by reference.
                    bannerList = bannerInfos;
                    posterGallery.setVisibility(View.VISIBLE);
                    posterGallery.start();
                } else {
                    posterGallery.setVisibility(View.GONE);
                }
                // Each list is taken as returned, null included.
                teacherCourseList = response.getCourseDataWrap().getTeacherCourseInfos();
                userCourseList = response.getCourseDataWrap().getUserCourseInfos();
                classCourseList = response.getCourseDataWrap().getClassCourseInfos();
                signCourseList = response.getCourseDataWrap().getSignCourseInfos();
                otherTeacherCourseList = response.getCourseDataWrap().getOtherTeacherCourseInfos();
                buildCourseSections();
            }

            @Override
            public void onAPIRequestFail(MainDataResult response, String errorMsg) {
                if (loadingView != null) {
                    // The error screen appears only when nothing is on show yet: no banners and no
                    // course views. Otherwise the loading view is hidden and the earlier content
                    // stays, e.g. a failed pull-to-refresh keeps the previous sections.
                    if (bannerList != null && bannerList.isEmpty() && courseContainer.getChildCount() == 0) {
                        loadingView.showError(null);
                    } else {
                        loadingView.hide();
                    }
                }
                if (refreshScrollView != null) {
                    refreshScrollView.onRefreshComplete();
                }
            }
        });
    }

    private void buildCourseSections() {
        // Clearing first means repeated calls don't duplicate rows. Sections follow a fixed order:
        // enrolled, trial, teaching, other teachers, open for sign-up; an empty or null group adds
        // nothing, not even its title.
        courseContainer.removeAllViews();

        //我报名的课程
        if (userCourseList != null && userCourseList.size() > 0) {
            courseContainer.addView(createTitleView("我报名的课程", false, null));
            // i tracks the row index so that every row but the last shows its divider: for 3
            // courses, rows 0 and 1 pass true and row 2 passes false. Only this enrolled group
            // passes showPrepare as true.
            int i = 0;
            for (final MainCourseInfo course : userCourseList) {
                courseContainer.addView(createCourseItemView(course, i != userCourseList.size() - 1, true));
                i++;
            }
        }

        //课程试听
        if (classCourseList != null && classCourseList.size() > 0) {
            // Groups with a more link open a separate paged list screen for that group.
            courseContainer.addView(createTitleView("可试听的课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoreClassCourseActivity.start(getActivity());
                }
            }));
            int i = 0;
            for (final MainCourseInfo course : classCourseList) {
                courseContainer.addView(createCourseItemView(course, i != classCourseList.size() - 1, false));
                i++;
            }
        }

        //我授课的课程
        if (teacherCourseList != null && teacherCourseList.size() > 0) {
            courseContainer.addView(createTitleView("我授课的课程", false, null));
            int i = 0;
            for (final MainCourseInfo course : teacherCourseList) {
                courseContainer.addView(createCourseItemView(course, i != teacherCourseList.size() - 1, false));
                i++;
            }
        }

        //其他老师课程
        if (otherTeacherCourseList != null && otherTeacherCourseList.size() > 0) {
            courseContainer.addView(createTitleView("其他老师课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoreTeacherCourseActivity.start(getActivity());
                }
            }));
            int i = 0;
            for (final MainCourseInfo course : otherTeacherCourseList) {
                courseContainer.addView(createCourseItemView(course, i != otherTeacherCourseList.size() - 1, false));
                i++;
            }
        }

        //可报名的课程
        if (signCourseList != null && signCourseList.size() > 0) {
            courseContainer.addView(createTitleView("可报名的课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoreSignCourseActivity.start(getActivity());
                }
            }));
            int i = 0;
            for (final MainCourseInfo course : signCourseList) {
                courseContainer.addView(createCourseItemView(course, i != signCourseList.size() - 1, false));
                i++;
            }
        }
    }

    /**
     * Appends the enrolled and trial groups without clearing courseContainer first, so a caller
     * wanting a fresh list has to remove the old views itself.
     */
    private void addEnrolledAndClassSections() {
        //我报名的课程
        if (userCourseList != null && userCourseList.size() > 0) {
            courseContainer.addView(createTitleView("我报名的课程", false, null));
            int i = 0;
            for (final MainCourseInfo course : userCourseList) {
                courseContainer.addView(createCourseItemView(course, i != userCourseList.size() - 1, true));
                i++;
            }
        }

        //课程试听
        if (classCourseList != null && classCourseList.size() > 0) {
            courseContainer.addView(createTitleView("可试听的课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoreClassCourseActivity.start(getActivity());
                }
            }));
            int i = 0;
            for (final MainCourseInfo course : classCourseList) {
                courseContainer.addView(createCourseItemView(course, i != classCourseList.size() - 1, false));
                i++;
            }
        }
    }

    /**
     * Appends the teaching and other-teacher groups, again without clearing the container; rows
     * and dividers follow the same rules as in buildCourseSections.
     */
    private void addTeachingSections() {
        //我授课的课程
        if (teacherCourseList != null && teacherCourseList.size() > 0) {
            courseContainer.addView(createTitleView("我授课的课程", false, null));
            int i = 0;
            for (final MainCourseInfo course : teacherCourseList) {
                courseContainer.addView(createCourseItemView(course, i != teacherCourseList.size() - 1, false));
                i++;
            }
        }

        //其他老师课程
        if (otherTeacherCourseList != null && otherTeacherCourseList.size() > 0) {
            courseContainer.addView(createTitleView("其他老师课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoreTeacherCourseActivity.start(getActivity());
                }
            }));
            int i = 0;
            for (final MainCourseInfo course : otherTeacherCourseList) {
                courseContainer.addView(createCourseItemView(course, i != otherTeacherCourseList.size() - 1, false));
                i++;
            }
        }
    }

    /**
     * Appends the trial and sign-up groups in that order, without clearing the container.
     */
    private void addClassAndSignSections() {
        //课程试听
        if (classCourseList != null && classCourseList.size() > 0) {
            courseContainer.addView(createTitleView("可试听的课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoreClassCourseActivity.start(getActivity());
                }
            }));
            int i = 0;
            for (final MainCourseInfo course : classCourseList) {
                courseContainer.addView(createCourseItemView(course, i != classCourseList.size() - 1, false));
                i++;
            }
        }
        //可报名的课程
        if (signCourseList != null && signCourseList.size() > 0) {
            courseContainer.addView(createTitleView("可报名的课程", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoreSignCourseActivity.start(getActivity());
                }
            }));
            int i = 0;
            for (final MainCourseInfo course : signCourseList) {
                courseContainer.addView(createCourseItemView(course, i != signCourseList.size() - 1, false));
                i++;
            }
        }
    }

    /**
     * The listener is set even when showMore is false; the more button is then GONE and cannot be
     * tapped.
     */
    private View createTitleView(CharSequence title, boolean showMore, View.OnClickListener listener) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.card_title_layout, null, false);
        CardTitleHolder holder = new CardTitleHolder(v);
        holder.titleText.setText(title);
        holder.moreButton.setVisibility(showMore ? View.VISIBLE : View.GONE);
        holder.moreButton.setOnClickListener(listener);
        return v;
    }

    /**
     * Builds one course row. dividerVisible sets the bottom line to INVISIBLE rather than GONE
     * when false, so the row keeps its height; showPrepare turns a status-0 course's button into
     * the preview action.
     */
    private View createCourseItemView(final MainCourseInfo info, boolean dividerVisible, final boolean showPrepare) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.main_course_item_layout, null, false);
        MainCourseItemHolder holder = new MainCourseItemHolder(v);
        // The avatar is requested as a 90dp square, converted to pixels.
        int ss = DisplayUtils.dpToPx(90);
        ImageLoader.displayImage(holder.teacherCover, info.getAvatar(), ss, ss, R.drawable.icon_avatar_default);
        holder.timeText.setVisibility(View.VISIBLE);
        holder.statusText.setVisibility(View.VISIBLE);
        holder.issueText.setVisibility(View.VISIBLE);
        // Intro, student count and rating are filled in below but stay hidden in this row.
        holder.introText.setVisibility(View.GONE);
        holder.peopleText.setVisibility(View.GONE);
        holder.rateView.setVisibility(View.GONE);
        holder.bottomLine.setVisibility(dividerVisible ? View.VISIBLE : View.INVISIBLE);
        holder.titleText.setText(info.getTitle());
        holder.timeText.setText(String.format("上课时间:%s", info.getLessonTimeDes()));
        holder.statusText.setText(info.getStatusName());
        holder.issueText.setText(String.format("主题：%s", info.getIssueTitle()));
        // An empty description falls back to the teacher_info_default string.
        holder.introText.setText(TextUtils.isEmpty(info.getDesc()) ? getString(R.string.teacher_info_default) : info.getDesc());
        holder.peopleText.setText(String.format("%d人学习过", info.getStudentCount()));
        holder.rateView.setRate(info.getRate());

        // Status 1 shows the animated active icon, which is started explicitly because an
        // AnimationDrawable does not run by itself.
        if (info.getCourseStatus() == 1) {
            holder.activeIcon.setVisibility(View.VISIBLE);
            AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.icon_room_active);
            holder.activeIcon.setImageDrawable(drawable);
            drawable.start();
        } else {
            holder.activeIcon.clearAnimation();
            holder.activeIcon.setVisibility(View.GONE);
        }
        // Button cases: a status-0 course with showPrepare false hides it; a status-0 course with
        // showPrepare true shows 课前预习 (pre-class preview); any other status shows 进入课堂 (enter
        // classroom). E.g. an enrolled course with status 1 shows enter classroom.
        holder.entryButton.setVisibility(!showPrepare && info.getCourseStatus() == 0 ? View.GONE : View.VISIBLE);
        if (showPrepare && info.getCourseStatus() == 0) {
            holder.entryButton.setBackgroundResource(R.drawable.bg_mycourse_prepare);
            holder.entryButton.setText("课前预习");
        } else {
            holder.entryButton.setBackgroundResource(R.drawable.bg_button);
            holder.entryButton.setText("进入课堂");
        }

        holder.entryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canClick is checked first and set false after handling, so further taps are
                // ignored until canClick is set true again.
                if (!canClick) {
                    return;
                }
                if (AccountManager.getInstance().accept(getActivity())) {
                    if (showPrepare && info.getCourseStatus() == 0) {
                        CoursePrepareActivity.start(getActivity(), info.getCourseId());
                    } else {
                        // The course's own teacher skips the free-trial step and goes straight to
                        // the network check; other users go through tryFreeTrial.
                        if (AccountManager.getInstance().getUserInfo().getUserId().equals(info.getTeacherUserId())) {
                            // on a mobile connection other than Wi-Fi, ask before entering the classroom
                            if(!EnvironmentUtils.NetworkState.isMobile() || EnvironmentUtils.NetworkState.getNetworkType() == 2){
                                ClassRoomActivity.start(getActivity(), info.getCourseId());
                            }else {
                                Dialogs.showAlertDialog(getActivity(), "温馨提示",
                                        "非Wi-Fi网络环境会消耗你的手机流量，是否继续？", "进入", new ButtonDialog.Callback<MessageDialog>() {
                                            @Override
                                            public void onResult(MessageDialog dialog) {
                                                ClassRoomActivity.start(getActivity(), info.getCourseId());
                                            }
                                        }, "取消", null);
                            }

                        } else {
                            // true means the trial flow took over and onConfirm will run the
                            // network check and enter later; false means no trial step applies, so
                            // the same check runs right away.
                            if (!FreeTrialManager.getInstance().tryFreeTrial(getActivity(), info.getCourseId(), new FreeTrialManager.TrialConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    if(!EnvironmentUtils.NetworkState.isMobile() || EnvironmentUtils.NetworkState.getNetworkType() == 2){
                                        ClassRoomActivity.start(getActivity(), info.getCourseId());
                                    }else {
                                        Dialogs.showAlertDialog(getActivity(), "温馨提示",
                                                "非Wi-Fi网络环境会消耗你的手机流量，是否继续？", "进入", new ButtonDialog.Callback<MessageDialog>() {
                                                    @Override
                                                    public void onResult(MessageDialog dialog) {
                                                        ClassRoomActivity.start(getActivity(), info.getCourseId());
                                                    }
                                                }, "取消", null);
                                    }

                                }
                            })) {
                                if(!EnvironmentUtils.NetworkState.isMobile() || EnvironmentUtils.NetworkState.getNetworkType() == 2){
                                    ClassRoomActivity.start(getActivity(), info.getCourseId());
                                }else {
                                    Dialogs.showAlertDialog(getActivity(), "温馨提示",
                                            "非Wi-Fi网络环境会消耗你的手机流量，是否继续？", "进入", new ButtonDialog.Callback<MessageDialog>() {
                                                @Override
                                                public void onResult(MessageDialog dialog) {
                                                    ClassRoomActivity.start(getActivity(), info.getCourseId());
                                                }
                                            }, "取消", null);
                                }
                            }

                        }

                    }
                }
                // Runs even when accept refused the user, so a refused tap also blocks further
                // taps.
                setCanClick(false);
            }
        });
        holder.teacherCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canClick) {
                    return;
                }
                // Avatar taps open the teacher page built from this course by TeacherInfo.from,
                // without the accept check.
                TeacherInfoActivity.start(getActivity(), TeacherInfo.from(info));
                setCanClick(false);
            }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canClick) {
                    return;
                }
                // A tap elsewhere on the row opens course detail with the course's title.
                CourseDetailActivity.start(getActivity(), info.getCourseId(), info.getTitle(), false);
                setCanClick(false);
            }
        });
        return v;
    }

    @Override
    public void onUserInfoChanged(UserInfo info) {

    }

    @Override
    public void onLogin(UserInfo info) {
        // Login and logout both refetch, replacing banners and sections with the new response.
        loadMainData();
    }

    @Override
    public void onLogout(UserInfo info) {
        loadMainData();
    }

    /**
     * Looks up the title and more-button views once per inflated title card.
     */
    class CardTitleHolder {
        private TextView titleText;
        private TextView moreButton;

        public CardTitleHolder(View view) {
            titleText = (TextView) view.findViewById(R.id.card_title);
            moreButton = (TextView) view.findViewById(R.id.card_title_more);
        }
    }

    /**
     * Holds the views of one inflated course row so createCourseItemView can set them without
     * repeated lookups; the enclosing fragment reads its private fields directly.
     */
    class MainCourseItemHolder {
        private ImageView teacherCover;
        private ImageView activeIcon;
        private TextView entryButton;
        private TextView titleText;
        private TextView timeText;
        private TextView statusText;
        private TextView issueText;
        private TextView introText;
        private TextView peopleText;
        private RateView rateView;
        private View bottomLine;

        public MainCourseItemHolder(View view) {
            bottomLine = view.findViewById(R.id.main_item_bottom_line);
            teacherCover = (ImageView) view.findViewById(R.id.teacher_cover);
            activeIcon = (ImageView) view.findViewById(R.id.active_icon);
            entryButton = (TextView) view.findViewById(R.id.course_entry);
            timeText = (TextView) view.findViewById(R.id.course_time);
            titleText = (TextView) view.findViewById(R.id.course_title);
            statusText = (TextView) view.findViewById(R.id.course_status);
            issueText = (TextView) view.findViewById(R.id.course_issue);
            introText = (TextView) view.findViewById(R.id.course_intro);
            peopleText = (TextView) view.findViewById(R.id.course_people);
            rateView = (RateView) view.findViewById(R.id.course_rate);
        }
    }

}
