/*
 * Hosts the four main sections as fragments in a ViewPager kept in step with a TabHost strip,
 * polls the server every ten seconds for new message counts that drive a badge on the fourth tab,
 * and routes push payloads to the matching screen. onCreate builds the tabs and pages, starts
 * polling, initialises push, schedules a user-info refresh and update check, and registers a
 * broadcast receiver and account listener that onDestroy removes. Polling depends on currentTab,
 * the handler's message queue and the counters on the application class; tab changes and login
 * re-arm the poll.
 */
package com.mellatec.dafan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import account.AccountManager;
import app.analytics.AnalyticsHelper;
import app.update.UpdateChecker;
import com.igexin.sdk.PushManager;
import com.mellatec.common.ActivityTabContent;
import com.mellatec.common.fragment.SimpleFragmentPagerAdapter;
import com.mellatec.dafan.DafanApplication;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.account.MyCourseActivity;
import com.mellatec.dafan.app.account.MyInComeActivity;
import com.mellatec.dafan.app.course.MainCourseFragment;
import com.mellatec.dafan.app.course.TeacherInfoActivity;
import com.mellatec.dafan.app.garden.MainGardenFragment;
import com.mellatec.dafan.app.plaza.MainPlazaFragment;
import com.mellatec.dafan.app.plaza.ReceiveChatActivity;
import com.mellatec.dafan.app.plaza.VoiceChannelManager;
import com.mellatec.dafan.app.plaza.chatroom.ChatRoomActivity;
import com.mellatec.dafan.app.relation.MainRelationFragment;
import com.mellatec.dafan.core.api.AccountAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.CheckNewDataAPI;
import com.mellatec.dafan.core.data.ChannelInfo;
import com.mellatec.dafan.core.data.LoginResult;
import com.mellatec.dafan.core.data.NewDataInfoResult;
import com.mellatec.dafan.core.data.PushData;
import com.mellatec.dafan.core.data.TeacherInfo;
import com.mellatec.dafan.core.data.UserInfo;

/**
 * Acts as its own listener for account events, pager page changes and tab changes; the pager and
 * tab listeners call each other, and the loop ends because each sets the position the other
 * already shows.
 */
public class MainActivity extends FragmentActivity implements AccountManager.UserInfoListener, ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

    private static final int MSG_CHECK_NEW_DATA = 1;
    /**
     * Ten seconds between new-data polls: 10 * 1000 = 10000 ms.
     */
    private static final long CHECK_INTERVAL_MILLIS = 10 * 1000;

    /**
     * Tab indices; they match both the order tabs are added in onCreate and the order of the
     * fragments array given to the pager, so one index addresses both.
     */
    private static final int TAB_COURSE = 0;
    private static final int TAB_GARDEN = 1;
    private static final int TAB_PLAZA = 2;
    private static final int TAB_RELATION = 3;

    private TabHost tabHost;
    private ViewPager viewPager;
    private TabViewHolder courseTab;
    private TabViewHolder gardenTab;
    private TabViewHolder plazaTab;
    private TabViewHolder relationTab;

    private MainCourseFragment courseFragment;
    private MainGardenFragment gardenFragment;
    private MainPlazaFragment plazaFragment;
    private MainRelationFragment relationFragment;

    /**
     * Index of the tab last seen by onTabChanged; it starts at 0 (TAB_COURSE), which is also the
     * page opened in onCreate, and the poll handler and badge logic read it.
     */
    private int currentTab;

    /**
     * Each poll message checks once and queues the next only while logged in and off the relation
     * tab, so the loop stops on logout or on entering that tab until onTabChanged or onLogin
     * re-arms it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_NEW_DATA: {
                    if (AccountManager.getInstance().isLoggedIn() && currentTab != TAB_RELATION) {
                        checkNewData();
                        handler.sendEmptyMessageDelayed(MSG_CHECK_NEW_DATA, CHECK_INTERVAL_MILLIS);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Handles the broadcast registered in onCreate by switching to the garden page and choosing
     * the garden fragment's inner tab 1.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_show_video_list".equals(intent.getAction())) {
                viewPager.setCurrentItem(TAB_GARDEN);
                if (gardenFragment != null)
                    gardenFragment.selectTab(1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window feature requests.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        tabHost = (TabHost)this.findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabHost.setOnTabChangedListener(this);

        // All four indicators are inflated from the same layout with their badge hidden; only the
        // relation tab's badge is shown later.
        courseTab = new TabViewHolder(LayoutInflater.from(this).inflate(R.layout.main_tab_layout, null, false));
        courseTab.flagView.setVisibility(View.GONE);
        courseTab.labelView.setText("课程老师");
        courseTab.iconView.setImageResource(R.drawable.icon_main_tab_course);
        tabHost.addTab(tabHost.newTabSpec("course").setIndicator(courseTab.tabView).setContent(new ActivityTabContent(this)));

        gardenTab = new TabViewHolder(LayoutInflater.from(this).inflate(R.layout.main_tab_layout, null, false));
        gardenTab.flagView.setVisibility(View.GONE);
        gardenTab.labelView.setText("自学园地");
        gardenTab.iconView.setImageResource(R.drawable.icon_main_tab_garden);
        tabHost.addTab(tabHost.newTabSpec("garden").setIndicator(gardenTab.tabView).setContent(new ActivityTabContent(this)));

        plazaTab = new TabViewHolder(LayoutInflater.from(this).inflate(R.layout.main_tab_layout, null, false));
        plazaTab.flagView.setVisibility(View.GONE);
        plazaTab.labelView.setText("练习广场");
        plazaTab.iconView.setImageResource(R.drawable.icon_main_tab_plaza);
        tabHost.addTab(tabHost.newTabSpec("plaza").setIndicator(plazaTab.tabView).setContent(new ActivityTabContent(this)));

        relationTab = new TabViewHolder(LayoutInflater.from(this).inflate(R.layout.main_tab_layout, null, false));
        relationTab.flagView.setVisibility(View.GONE);
        relationTab.labelView.setText("师友信息");
        relationTab.iconView.setImageResource(R.drawable.icon_main_tab_relation);
        tabHost.addTab(tabHost.newTabSpec("relation").setIndicator(relationTab.tabView).setContent(new ActivityTabContent(this)));

        viewPager = (ViewPager)findViewById(R.id.main_content_pager);
        // A limit of 6 exceeds the four pages, so no page is destroyed when swiped away from.
        viewPager.setOffscreenPageLimit(6);
        viewPager.setOnPageChangeListener(this);

        courseFragment = new MainCourseFragment();
        gardenFragment = new MainGardenFragment();
        plazaFragment = new MainPlazaFragment();
        relationFragment = new MainRelationFragment();

        // This order must follow the TAB_ constants, because page index and tab index are treated
        // as the same number.
        Fragment[] fragments = { courseFragment, gardenFragment, plazaFragment, relationFragment };
        viewPager.setAdapter(new SimpleFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        viewPager.setCurrentItem(currentTab);

        // First poll fires ten seconds after launch; the handler reschedules from there.
        handler.sendEmptyMessageDelayed(MSG_CHECK_NEW_DATA, CHECK_INTERVAL_MILLIS);

        PushManager.getInstance().initialize(this.getApplicationContext());
        // Passes 0 and 7 as the push service's silent period start hour and length in hours.
        PushManager.getInstance().setSilentTime(this.getApplicationContext(), 0, 7);

        // After one second, a logged-in user's profile is fetched again and, on success with
        // non-null data, stored and announced to listeners; the update check runs whether or not
        // anyone is logged in.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AccountManager.getInstance().isLoggedIn()) {
                    AccountAPI.requestUserInfo(AccountManager.getInstance().getUserInfo().getUserId(), new BaseAPI.APIRequestListener() {
                        @Override
                        public void onAPIRequestFail(Object request, String error) {
                            // The listener hands back the request object, cast here to
                            // LoginResult; failure takes no action.
                            handleLoginFailure((LoginResult) request, error);
                        }

                        @Override
                        public void onAPIRequestSuccess(Object request) {
                            handleLoginResult((LoginResult)request);
                        }

                        public void handleLoginResult(LoginResult result) {
                            UserInfo userInfo = result.getUserInfo();
                            if (userInfo != null) {
                                AccountManager.getInstance().updateUserInfo(userInfo);
                                AccountManager.getInstance().notifyUserChanged();
                            }
                        }

                        public void handleLoginFailure(LoginResult result, String error) {

                        }
                    });
                }
                UpdateChecker.checkForUpdate(MainActivity.this, null);
            }
        }, 1000);

        IntentFilter filter = new IntentFilter("action_show_video_list");
        registerReceiver(actionReceiver, filter);
        AccountManager.getInstance().addListener(this);

        // Routes the launch intent through the same path as later intents, so a payload handed
        // over by the splash screen is handled on first start.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads the PushData stored under push_data by the splash screen; intents without it do
        // nothing.
        if (intent == null) return;
        PushData pushData = (PushData)intent.getSerializableExtra("push_data");
        if (pushData != null)
            handlePushData(pushData);
    }

    private void handlePushData(final PushData data) {
        // Runs 800 ms after the call. Message, channel, my-course and my-income pushes act only
        // for a logged-in user, teacher pushes only with an id above 0, video-list and peer chat
        // pushes in any state, and types not listed fall through the switch untouched.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (data.getType()) {
                    case PushData.TYPE_MESSAGE: {
                        if (AccountManager.getInstance().isLoggedIn()) {
                            // 进入师友信息
                            if (viewPager != null) {
                                viewPager.setCurrentItem(TAB_RELATION);
                                if (relationFragment != null)
                                    relationFragment.selectTab(MainRelationFragment.TAB_CLASS);
                            }
                        }
                        break;
                    }
                    case PushData.TYPE_CLASSROOM: {
                        if (AccountManager.getInstance().isLoggedIn()) {
                        }
                        break;
                    }
                    case PushData.TYPE_CHANNEL: {
                        if (AccountManager.getInstance().isLoggedIn()) {
                            // 进入课程交流详情
                            ChannelInfo channelInfo = new ChannelInfo();
                            channelInfo.setId(data.getId());
                            ChatRoomActivity.start(MainActivity.this, channelInfo, 1);
                        }
                        break;
                    }
                    case PushData.TYPE_TEACHER: {
                        if (data.getId() > 0) {
                            // 进入指定老师详情
                            TeacherInfo teacherInfo = new TeacherInfo();
                            teacherInfo.setId(data.getId());
                            TeacherInfoActivity.start(MainActivity.this, teacherInfo);
                        }
                        break;
                    }
                    case PushData.TYPE_VIDEO_LIST: {
                        // 进入自学园地
                        viewPager.setCurrentItem(TAB_GARDEN);
                        if (gardenFragment != null)
                            gardenFragment.selectTab(MainGardenFragment.TAB_VIDEO_DIALOGUE);

                        break;
                    }
                    case PushData.TYPE_MY_COURSE: {
                        if (AccountManager.getInstance().isLoggedIn()) {
                            // 进入我的课程
                            MyCourseActivity.start(MainActivity.this);
                        }
                        break;
                    }
                    case PushData.TYPE_MY_INCOME: {
                        if (AccountManager.getInstance().isLoggedIn()) {
                            // 进入我的收益
                            MyInComeActivity.start(MainActivity.this);
                        }
                        break;
                    }
                    case PushData.TYPE_P2P_CHAT: {
                        // Passes the pushed id and chat room id to the chat screen without a login
                        // check.
                        ReceiveChatActivity.start(MainActivity.this, data.getId(), data.getChatRoomId());
                        break;
                    }
                }
            }
        }, 800);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Setting the tab here fires onTabChanged, which moves the pager to the page it already
        // shows. Blocking descendant focus keeps the tab widget from taking focus during the
        // switch, and the old setting is restored right after.
        TabWidget widget = tabHost.getTabWidget();
        final int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
        // The window title follows the selected page, using the same labels as the tab indicators.
        switch (position) {
            case TAB_COURSE:
                this.setTitle("课程老师");
                break;
            case TAB_GARDEN:
                this.setTitle("自学园地");
                break;
            case TAB_PLAZA:
                this.setTitle("练习广场");
                break;
            case TAB_RELATION:
                this.setTitle("师友信息");
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTabChanged(String tabId) {
        // Local copy of the new index; the field still holds the previous tab until the assignment
        // below, which the garden check relies on.
        int currentTab = tabHost.getCurrentTab();
        if (viewPager != null) {
            viewPager.setCurrentItem(currentTab);
        }
        // Refreshes the garden course list only when arriving from another tab, not on repeated
        // selection.
        if (currentTab == MainActivity.TAB_GARDEN && this.currentTab != MainActivity.TAB_GARDEN) {
            gardenFragment.refreshCourseList();
        }
        this.currentTab = currentTab;
        // Leaving the relation tab re-arms polling, which the handler stopped there, and shows the
        // badge if either shared count is above zero, e.g. 0 class messages and 2 unread gives
        // VISIBLE; on that tab the badge is hidden.
        if (this.currentTab != MainActivity.TAB_RELATION) {
            handler.sendEmptyMessageDelayed(MSG_CHECK_NEW_DATA, CHECK_INTERVAL_MILLIS);
            if (relationTab != null)
                relationTab.flagView.setVisibility(DafanApplication.newClassMessageCount > 0 || DafanApplication.unreadMessageCount > 0 ? View.VISIBLE : View.GONE);
        } else {
            if (relationTab != null)
                relationTab.flagView.setVisibility(View.GONE);
        }
        // Any tab other than the plaza tells the plaza fragment to reset its matching.
        if (this.currentTab != MainActivity.TAB_PLAZA) {
            if (plazaFragment != null) {
                plazaFragment.resetMatching();
            }
        }
    }

    /**
     * Fetches new-message counts and stores them on the application class, where onTabChanged also
     * reads them; the badge stays hidden while the relation tab is open, and a failure leaves
     * counts and badge unchanged.
     */
    public void checkNewData() {
        CheckNewDataAPI.checkNewData(new BaseAPI.APIRequestListener() {
            @Override
            public void onAPIRequestFail(Object request, String error) {
                handleNewDataFailure((NewDataInfoResult)request, error);
            }

            @Override
            public void onAPIRequestSuccess(Object request) {
                handleNewDataInfo((NewDataInfoResult)request);
            }

            public void handleNewDataInfo(NewDataInfoResult result) {
                NewDataInfoResult.NewDataInfo newDataInfo = result.getNewDataInfo();
                if (newDataInfo != null) {
                    DafanApplication.newClassMessageCount = newDataInfo.getNewClassMessage();
                    DafanApplication.unreadMessageCount = newDataInfo.getNewMessage();
                    // 更新师友信息 badge
                    if (currentTab == MainActivity.TAB_RELATION)
                        relationTab.flagView.setVisibility(View.GONE);
                    else
                        relationTab.flagView.setVisibility(DafanApplication.newClassMessageCount > 0 || DafanApplication.unreadMessageCount > 0 ? View.VISIBLE : View.GONE);
                }
            }

            public void handleNewDataFailure(NewDataInfoResult result, String error) {

            }
        });
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Starts the plaza voice channel manager's ticking, which onDestroy cancels.
        VoiceChannelManager.getInstance().startTicking();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume(){
        super.onResume();
        AnalyticsHelper.onResume(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Hides the soft keyboard from whichever view holds focus, if any, before the activity
        // leaves the foreground.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        AnalyticsHelper.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes what onCreate and onStart set up: pending polls, the broadcast receiver, the
        // account listener and the voice ticking.
        handler.removeMessages(MSG_CHECK_NEW_DATA);
        unregisterReceiver(actionReceiver);
        AccountManager.getInstance().removeListener(this);
        VoiceChannelManager.getInstance().cancelTicking();
    }

    @Override
    public void onLogin(UserInfo userInfo) {
        // Polling stops while logged out, so a login restarts it after the usual ten seconds.
        handler.sendEmptyMessageDelayed(MSG_CHECK_NEW_DATA, CHECK_INTERVAL_MILLIS);
    }

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {

    }

    @Override
    public void onLogout(UserInfo userInfo) {
        // Hides the badge on logout; the shared counts are left as they are.
        relationTab.flagView.setVisibility(View.GONE);
    }

    /**
     * Caches the three views of one tab indicator, looked up once from the inflated layout;
     * flagView is the badge.
     */
    class TabViewHolder {
        private View tabView;

        private ImageView iconView;
        private TextView labelView;
        private ImageView flagView;

        public TabViewHolder(View tabView) {
            this.tabView = tabView;
            this.iconView = (ImageView)this.tabView.findViewById(R.id.main_tab_icon);
            this.labelView = (TextView)this.tabView.findViewById(R.id.main_tab_txt);
            this.flagView = (ImageView)this.tabView.findViewById(R.id.main_flag);
        }
    }
}
