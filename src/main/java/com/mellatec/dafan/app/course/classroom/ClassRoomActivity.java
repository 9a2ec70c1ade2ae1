/*
 * Runs the screen for one live class: it loads the room info for a course id, then the member
 * list, and the first member response after each load sets up the views, the ban state and the
 * chat connection. The forum, members and timetable tabs are kept on the same index as a
 * ViewPager. One Handler on the main thread runs an 8 s connection check, a one-second class clock
 * and a one-second check that closes the screen once the lesson's remaining time has passed. Chat
 * events come in through IChatServer, whose methods post their UI work to that Handler and update
 * the shared ban maps, voice queue and current section. Teachers can switch sections and ban or
 * unban members through ClassAPI.
 */
package com.mellatec.dafan.app.course.classroom;

import chat.BanMessage;
import chat.ChangeClassMessage;
import chat.ChatClient;
import chat.ChatMessage;
import chat.KickMessage;
import chat.SetSectionMessage;
import chat.VoiceSpeaker;
import chat.WelcomeMessage;

import account.AccountManager;

import adapter.DataAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.mellatec.common.ActivityTabContent;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.fragment.SimpleFragmentPagerAdapter;
import com.mellatec.common.lib.utils.ConvertUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.component.ListDialog;
import com.mellatec.dafan.app.plaza.chatroom.ChatForumFragment;
import com.mellatec.dafan.app.relation.PrivateMessageActivity;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.ClassAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.ClassMemberInfo;
import com.mellatec.dafan.core.data.ClassMembersResult;
import com.mellatec.dafan.core.data.ClassRoomInfoResult;
import com.mellatec.dafan.core.data.SectionInfo;
import com.mellatec.dafan.core.data.SectionListResult;
import com.mellatec.dafan.core.data.Sentence;
import com.mellatec.dafan.core.data.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import ui.dialog.ButtonDialog;
import ui.dialog.DialogItem;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;
import ui.dialog.WaitingDialog;

/**
 * Acts as the pager's and the tab host's change listener so the two stay on the same index, as the
 * TalkListener the forum reports talk start and stop to, and, through onResult, as the receiver of
 * a tapped user from the member and forum fragments.
 */
public class ClassRoomActivity extends StickActionBarActivity implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener, PairCallback, ChatForumFragment.TalkListener {

    /**
     * Ids carried by the DialogItem entries below; onResult switches on item.getId() to pick the
     * request to send.
     */
    private static final int ACTION_PRIVATE_CHAT = 0;
    private static final int ACTION_BAN_CHAT = 1;
    private static final int ACTION_BAN_VOICE = 2;
    private static final int ACTION_KICK = 3;
    private static final int ACTION_REPORT = 4;
    private static final int ACTION_UNBAN_CHAT = 6;
    private static final int ACTION_UNBAN_VOICE = 7;
    private static final int ROLE_NONE = 0;
    private static final int ROLE_STUDENT = 1;
    private static final int ROLE_ASSISTANT = 2;

    /**
     * Handler message codes: the 8 s connection check, the class clock's tick and the check for
     * the end of the lesson.
     */
    private static final int MSG_CHECK_CONNECTION = 1;
    private static final int MSG_TICK_CLASS_CLOCK = 2;
    private static final int MSG_CHECK_LESSON_END = 3;

    /**
     * 1000 ms; the clock tick, the lesson-end check and the first delay all use it.
     */
    private static final long ONE_SECOND_MS = 1000L;
    /**
     * 8 × 1000 = 8000 ms between connection checks.
     */
    private static final long HEARTBEAT_INTERVAL_MS = ONE_SECOND_MS * 8;

    /**
     * Shared static menu items; onResult chooses which of them go into each dialog and in what
     * order.
     */
    private static final DialogItem PRIVATE_CHAT_ITEM = new DialogItem(ACTION_PRIVATE_CHAT, 0, "与TA私聊");
    private static final DialogItem BAN_CHAT_ITEM = new DialogItem(ACTION_BAN_CHAT, 0, "禁止文聊");
    private static final DialogItem BAN_VOICE_ITEM = new DialogItem(ACTION_BAN_VOICE, 0, "禁止语音");
    private static final DialogItem REPORT_ITEM = new DialogItem(ACTION_REPORT, 0, "举报");
    private static final DialogItem UNBAN_CHAT_ITEM = new DialogItem(ACTION_UNBAN_CHAT, 0, "允许文聊");
    private static final DialogItem UNBAN_VOICE_ITEM = new DialogItem(ACTION_UNBAN_VOICE, 0, "允许语音");


    /**
     * Read from the "course_id" extra, 0 when the extra is absent; every ClassAPI call for the
     * room, members and section switching uses it.
     */
    private int courseId;


    private View boardView;


    private TextView classTimeView;
    private TextView sectionNameView;
    private ImageView sectionPrevView;
    private ImageView sectionNextView;


    private ListView sectionListView;
    private TabHost tabHost;
    private android.support.v4.view.ViewPager classRoomPager;


    private SentenceAdapter sectionAdapter;
    private ClassMemberFragment memberFragment;
    private ClassForumFragment forumFragment;
    private ClassTimetableFragment timetableFragment;


    /**
     * Null until the first successful room-info response; isTeacher returns false while it is
     * null.
     */
    private ClassRoomInfoResult.ClassRoomInfo classRoomInfo;
    /**
     * Set when the room info arrives; the lesson-end check measures elapsed time from here.
     */
    private long startTime;
    private ChatClient chatClient;
    private UserInfo currentUser;

    /**
     * Attempts made by the current toggle sequence; it goes back to 0 on success or after the
     * fifth failure.
     */
    private int toggleRetryCount;
    private long lapseOffset;

    /**
     * Set by reloadClassRoom and cleared once the one-time setup in loadClassMembers has run, so
     * that setup happens once per load.
     */
    private boolean firstLoad;
    private ListDialog actionDialog;
    private WaitingDialog waitingDialog;


    /**
     * Keyed by user id. A LinkedHashMap keeps the order in which ids were first put, so the member
     * list passed to the fragment follows first arrival; later responses replace entries in place,
     * and the shown code does not remove any.
     */
    private LinkedHashMap<String, ClassMemberInfo> members = new LinkedHashMap<String, ClassMemberInfo>();
    /**
     * Sections of the current chapter, replaced as a whole by the room info or by loadSections.
     */
    private List<SectionInfo> sections = new ArrayList<SectionInfo>();
    /**
     * Zero-based index into sections; refreshSection recomputes it from sectionId and clamps it
     * into range.
     */
    private int sectionIndex;
    private int sectionId;
    private int chapterId;
    /**
     * Wall-clock time the class clock was started from; each tick adds the whole seconds elapsed
     * since then to the server's lapse.
     */
    private long lapseStartTime;
    /**
     * Used as sets: key and value are both the user id. They are filled from the member list, from
     * the room's own flags for the current user, from chat ban messages and from the teacher's own
     * ban and unban requests.
     */
    HashMap<String, String> bannedChatUsers = new HashMap<String, String>();
    HashMap<String, String> bannedVoiceUsers = new HashMap<String, String>();

    /**
     * Speakers announced by ServerStartVoice. After each start it is cut down to the teacher's
     * entries, or else to its first entry, and ServerEndVoice or onStopTalk take entries out.
     */
    LinkedList<VoiceSpeaker> voiceQueue = new LinkedList<VoiceSpeaker>();

    /**
     * The one callback object passed to every new ChatClient through client(); its methods turn
     * the chat side's maps into messages and hand the work to uiHandler.
     */
    private IChatServer chatServer = new IChatServer();

    /**
     * Only the teacher sends the toggle, with false. The counter goes up before each request, so
     * after the fifth failure it reads 5, the retry test fails and it is reset: five attempts in
     * all. For other users nothing is sent.
     */
    private void toggleClassWithRetry() {
        if (isTeacher(currentUser.getUserId())) {
            toggleRetryCount++;
            ClassAPI.toggleClass(classRoomInfo.getId(), false, new BaseAPI.APIRequestListener<BaseData>() {
                @Override
                public void onAPIRequestSuccess(BaseData response) {
                    toggleRetryCount = 0;
                }

                @Override
                public void onAPIRequestFail(BaseData response, String error) {
                    // Example: failures on attempts 1 to 4 leave the counter at 1 to 4 and retry;
                    // the fifth failure sees 5 and stops.
                    if (toggleRetryCount < 5)
                        toggleClassWithRetry();
                    else
                        toggleRetryCount = 0;
                }
            });
        }
    }

    /**
     * Built with the default constructor on the thread that creates the activity, the main thread,
     * so all three timers and every posted chat event run there and read the fields without
     * locking.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_CONNECTION:
                    if (EnvironmentUtils.NetworkState.isConnected()) {
                        // Reconnects when there is no client at all, or when the client reports
                        // not connected and an account is logged in.
                        if (chatClient == null || (!chatClient.connected() && AccountManager.getInstance().isLoggedIn())) {
                            connectChat(true, getUserType(), classRoomInfo);
                        }
                    }
                    // Reschedules itself, so this check repeats every 8 s for the life of the
                    // handler. The connect thread also posts MSG_CHECK_CONNECTION after an attempt
                    // whose client is still current, which is what starts the loop. Only one check
                    // is kept pending.
                    uiHandler.removeMessages(MSG_CHECK_CONNECTION);
                    uiHandler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, HEARTBEAT_INTERVAL_MS);
                    break;
                case MSG_TICK_CLASS_CLOCK:
                    // The clock shows server lapse plus seconds elapsed here. Example:
                    // getClassLapse() is 125 and 3500 ms have passed, so 3500 / 1000 = 3 and 3 +
                    // 125 = 128, shown as "02:08".
                    long current = System.currentTimeMillis();
                    long delta = current - lapseStartTime;
                    long offset = classRoomInfo.getClassLapse();
                    long lapse = delta / ONE_SECOND_MS + offset;
                    classTimeView.setText(formatLapse(lapse));
                    // Each tick schedules the next, so the clock runs until onDestroy removes the
                    // message.
                    uiHandler.sendEmptyMessageDelayed(MSG_TICK_CLASS_CLOCK, ONE_SECOND_MS);
                    break;
                case MSG_CHECK_LESSON_END:
                    long curr = System.currentTimeMillis();
                    delta = curr - startTime;
                    // getRemainTime() is in seconds, turned into milliseconds here. Example: 600
                    // gives 600000 ms, so the screen closes on the first check at or after ten
                    // minutes from startTime.
                    long lessonLapse = classRoomInfo.getRemainTime() * ONE_SECOND_MS;
                    if (delta >= lessonLapse) {
                        // On the end of the lesson the teacher's client asks the server to toggle
                        // the class, the forum is told status 0, a toast is shown and the activity
                        // finishes; otherwise the check runs again a second later.
                        toggleClassWithRetry();
                        forumFragment.setCourseStatus(0);
                        ToastUtils.showToast("本节课已经结束，请到自学园地或到广场实战练习");
                        finish();
                    } else {
                        uiHandler.sendEmptyMessageDelayed(MSG_CHECK_LESSON_END, ONE_SECOND_MS);
                    }
                    break;
            }
        }
    };

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // While a call rings or is active the forum's voice is stopped and released; when the
            // phone goes idle the forum rejoins its channel.
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                forumFragment.stopVoice();
                forumFragment.releaseVoice();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                forumFragment.rejoinChannel();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A placeholder title; refreshSection replaces it with the current section's title once
        // sections are loaded.
        setTitle("介绍认识");

        setContentView(R.layout.class_room_layout);

        boardView = findViewById(R.id.class_room_board);
        classTimeView = (TextView) findViewById(R.id.class_time);
        sectionNameView = (TextView) findViewById(R.id.section_name);
        sectionPrevView = (ImageView) findViewById(R.id.section_prev);
        sectionNextView = (ImageView) findViewById(R.id.section_next);
        sectionListView = (ListView) findViewById(R.id.section_list);

        // The footer view is appended below the sentence rows.
        View footer = getLayoutInflater().inflate(R.layout.list_dump_bottom, null, false);
        sectionListView.addFooterView(footer);

        sectionAdapter = new SentenceAdapter(this);
        sectionListView.setAdapter(sectionAdapter);

        // setup() is needed before addTab because the TabHost is taken from the layout rather than
        // from a TabActivity.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        tabHost.setOnTabChangedListener(this);

        // The three tabs use the same layout with the bubble hidden. Their order has to match the
        // fragment array below, because onTabChanged and onPageSelected map tabs and pages by
        // index.
        View v1 = LayoutInflater.from(this).inflate(R.layout.sub_tab, null, false);
        TextView titleView1 = (TextView) v1.findViewById(R.id.main_tab_title);
        titleView1.setText("公屏");
        View bubbleView1 = v1.findViewById(R.id.main_tab_bubble);
        bubbleView1.setVisibility(View.GONE);
        tabHost.addTab(tabHost.newTabSpec("forum")
                .setIndicator(v1)
                .setContent(new ActivityTabContent(this)));

        View v2 = LayoutInflater.from(this).inflate(R.layout.sub_tab, null, false);
        TextView titleView2 = (TextView) v2.findViewById(R.id.main_tab_title);
        titleView2.setText("成员");
        View bubbleView2 = v2.findViewById(R.id.main_tab_bubble);
        bubbleView2.setVisibility(View.GONE);
        tabHost.addTab(tabHost.newTabSpec("member")
                .setIndicator(v2)
                .setContent(new ActivityTabContent(this)));

        View v3 = LayoutInflater.from(this).inflate(R.layout.sub_tab, null, false);
        TextView titleView3 = (TextView) v3.findViewById(R.id.main_tab_title);
        titleView3.setText("课时");
        View bubbleView3 = v3.findViewById(R.id.main_tab_bubble);
        bubbleView3.setVisibility(View.GONE);
        tabHost.addTab(tabHost.newTabSpec("timetable")
                .setIndicator(v3)
                .setContent(new ActivityTabContent(this)));

        classRoomPager = (ViewPager) findViewById(R.id.class_room_pager);
        // With three pages, a limit of 3 keeps all three fragments alive, so the forum keeps its
        // state while another tab is shown.
        classRoomPager.setOffscreenPageLimit(3);
        classRoomPager.setOnPageChangeListener(this);

        memberFragment = new ClassMemberFragment();
        forumFragment = new ClassForumFragment();
        timetableFragment = new ClassTimetableFragment();

        // The forum reports talk start and stop here, and both fragments report a tapped user
        // through onResult.
        forumFragment.setTalkListener(this);
        memberFragment.setListener(this);
        forumFragment.setLinkListener(this);


        Fragment[] fragments = new Fragment[]{forumFragment, memberFragment, timetableFragment};
        SimpleFragmentPagerAdapter adapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        classRoomPager.setAdapter(adapter);
        classRoomPager.setCurrentItem(0);

        // The launch intent goes through the same path as a later intent: read the course id, pass
        // it to the timetable and reload the room.
        onNewIntent(getIntent());

        currentUser = AccountManager.getInstance().getUserInfo();

        // The screen stays on during the class; onStart and onStop switch this on and off.
        getWindow().getDecorView().setKeepScreenOn(true);

        // The call-state listener is registered here and dropped with LISTEN_NONE in onDestroy.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * A new intent replaces courseId (0 when the extra is missing) and reloads everything, which
     * arms firstLoad again so the setup and the first chat connect run for the new course.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            courseId = intent.getIntExtra("course_id", 0);
            timetableFragment.setClassId(courseId);
        }
        reloadClassRoom();
    }

    public static void start(Context context, int courseId) {
        context.startActivity(new Intent(context, ClassRoomActivity.class).putExtra("course_id", courseId));
    }

    /**
     * Returns the map field itself, so changes made through it show up here and in the menus built
     * by onResult.
     */
    public HashMap<String, String> getBannedChatUsers() {
        return bannedChatUsers;
    }

    public HashMap<String, String> getBannedVoiceUsers() {
        return bannedVoiceUsers;
    }

    /**
     * The user id is both key and value; a repeated put leaves the map unchanged.
     */
    public void addBannedChatUser(String userId) {
        bannedChatUsers.put(userId, userId);
    }

    public void removeBannedChatUser(String userId) {
        bannedChatUsers.remove(userId);
    }

    public void addBannedVoiceUser(String userId) {
        bannedVoiceUsers.put(userId, userId);
    }

    public void removeBannedVoiceUser(String userId) {
        bannedVoiceUsers.remove(userId);
    }

    /**
     * Closes and drops any existing client before creating its replacement, so at most one client
     * is held in chatClient. The new client goes to the forum before connecting, then the connect
     * runs on a background thread with the reconnect flag and user type in its parameters.
     */
    private void connectChat(final boolean reconnect, final int userType, final ClassRoomInfoResult.ClassRoomInfo roomInfo) {
        if (chatClient != null) {
            try {
                chatClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            chatClient = null;
        }
        chatClient = new ChatClient();
        forumFragment.setRoomChannel(chatClient);
        // The connect runs on its own thread, on the client created here.
        final ChatClient client = chatClient;
        // The network connect runs off the main thread; only the scheduling of the next check is
        // posted back.
        Thread connectThread = new Thread() {

            @Override
            public void run() {
                if (client != null) {
                    client.client(chatServer);// 注册一个客户端
                    // Name, id and avatar are read from the account at connect time, not from the
                    // currentUser field.
                    UserInfo user = AccountManager.getInstance().getUserInfo();
                    final HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("nickname", user.getNickName());
                    params.put("userid", user.getUserId());
                    params.put("avatar", user.getAvatar());
                    params.put("user_type", userType);
                    // The first connect after loading passes false. Connects from the
                    // MSG_CHECK_CONNECTION check and from onStartTalk pass true.
                    params.put("isreconnect", reconnect ? 1 : 0);
                    try {
                        // Connect failures are only printed. Recovery comes from the
                        // MSG_CHECK_CONNECTION check posted below, which runs whether or not the
                        // connect succeeded.
                        client.connect(roomInfo.getChatUrl(), params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Hops to the main thread so the comparison with chatClient reads that field on
                // the thread that writes it. A thread whose client has since been replaced
                // schedules nothing.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (client == chatClient) {
                            uiHandler.removeMessages(MSG_CHECK_CONNECTION);
                            uiHandler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, HEARTBEAT_INTERVAL_MS);
                        }
                    }
                });
            }
        };
        connectThread.start();
    }

    /**
     * Does nothing until the room info is loaded. Status 1 starts the class clock from the
     * server's lapse; any other status hides it.
     */
    private void setupClassRoomViews() {

        if (classRoomInfo != null) {

            if (classRoomInfo.getCourseStatus() == 1) {
                lapseStartTime = System.currentTimeMillis();
                classTimeView.setVisibility(View.VISIBLE);
                classTimeView.setText(formatLapse(classRoomInfo.getClassLapse()));
                uiHandler.sendEmptyMessageDelayed(MSG_TICK_CLASS_CLOCK, ONE_SECOND_MS);
            } else {
                classTimeView.setVisibility(View.INVISIBLE);
            }

            // Only the teacher sees the previous and next arrows.
            sectionPrevView.setVisibility(isTeacher(currentUser.getUserId()) ? View.VISIBLE : View.INVISIBLE);
            sectionNextView.setVisibility(isTeacher(currentUser.getUserId()) ? View.VISIBLE : View.INVISIBLE);
            sectionPrevView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At index 0 a toast is shown. Otherwise the server is asked to set the
                    // previous section as the class issue, and sectionId, sectionIndex and the
                    // view change only after that request succeeds.
                    if (sectionIndex == 0) {
                        ToastUtils.showToast("已经是第一节了");
                    } else {
                        int index = Math.max(0, sectionIndex - 1);
                        final SectionInfo prevSection = sections.get(index);
                        if (prevSection != null) {
                            ClassAPI.setClassIssue(courseId, prevSection.getId(), new BaseAPI.APIRequestListener<BaseData>() {
                                @Override
                                public void onAPIRequestSuccess(BaseData response) {
                                    sectionId = prevSection.getId();
                                    sectionIndex = indexOfSection(sectionId);
                                    refreshSection();
                                }

                                @Override
                                public void onAPIRequestFail(BaseData response, String error) {
                                    ToastUtils.showToast("切换章节失败");
                                }
                            });
                        }
                    }
                }
            });
            sectionNextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an empty list, size() - 1 is -1, so index 0 does not match; min(-1, 1)
                    // gives -1, getSectionAt returns null and nothing is sent.
                    if (sectionIndex == sections.size() - 1) {
                        ToastUtils.showToast("已经是最后一节了");
                    } else {
                        int index = Math.min(sections.size() - 1, sectionIndex + 1);
                        final SectionInfo nextSection = getSectionAt(index);
                        if (nextSection != null) {
                            ClassAPI.setClassIssue(courseId, nextSection.getId(), new BaseAPI.APIRequestListener<BaseData>() {
                                @Override
                                public void onAPIRequestSuccess(BaseData response) {
                                    sectionId = nextSection.getId();
                                    sectionIndex = indexOfSection(sectionId);
                                    refreshSection();
                                }

                                @Override
                                public void onAPIRequestFail(BaseData response, String error) {
                                    ToastUtils.showToast("切换章节失败");
                                }
                            });
                        }
                    }
                }
            });

            // The teacher gets a "课件" action that opens the section list through onActionClicked;
            // others have the back control hidden.
            if (isTeacher(currentUser.getUserId())) {
                setBackVisible(true);
                setActionText("课件");
            } else {
                setBackVisible(false);
            }
            refreshSection();
        }
    }

    /**
     * Does nothing when there are no sections. It recomputes sectionIndex from sectionId, so the
     * value a caller set just before is replaced; an id not in the list maps to index 0 through
     * indexOfSection.
     */
    private void refreshSection() {
        if (sections != null && sections.size() > 0) {
            sectionIndex = indexOfSection(sectionId);
            // Clamps into 0 .. size - 1 before any get(), so the following lookups stay in bounds.
            sectionIndex = Math.max(0, Math.min(sectionIndex, sections.size() - 1));
            setTitle(sections.get(sectionIndex).getTitle());
            // The label shows a one-based number: index 2 is shown as section 3.
            sectionNameView.setText(String.format("第%d节", sectionIndex + 1));
            SectionInfo sectionInfo = sections.get(sectionIndex);
            List<Sentence> s = sectionInfo.getSentences();
            sectionAdapter.setItems(s);
        }
    }

    /**
     * Linear search by id; returns null when the list is empty or holds no match.
     */
    private SectionInfo findSectionById(int sectionId) {
        if (sections != null && sections.size() > 0) {
            for (SectionInfo info : sections) {
                if (info.getId() == sectionId) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Read from the account on every call rather than cached, so it follows account changes.
     */
    private int getUserType() {
        return AccountManager.getInstance().getUserInfo().getUserType();
    }

    /**
     * Kept in each row's tag so bindItemView finds its views without another lookup.
     */
    class SentenceViewHolder {
        private TextView titleView;
        private TextView subtitleView;

        public SentenceViewHolder(View v) {
            titleView = (TextView) v.findViewById(R.id.sentence_title);
            subtitleView = (TextView) v.findViewById(R.id.sentence_subtitle);
        }
    }
    /**
     * Rows show each sentence's dialect content as title and its content as subtitle.
     */
    class SentenceAdapter extends DataAdapter<Sentence> {

        public SentenceAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
            View v = inflater.inflate(R.layout.sentence_item_layout, null, false);
            v.setTag(new SentenceViewHolder(v));
            return v;
        }


        public Sentence getSentence(int position) {
            return super.getItem(position);
        }

        @Override
        protected void bindItemView(View v, Sentence data, int position, ViewGroup parent) {
            SentenceViewHolder holder = (SentenceViewHolder) v.getTag();
            holder.titleView.setText(data.getDialectContent());
            holder.subtitleView.setText(data.getContent());
        }
    }

    /**
     * Compares the room's teacher user id with the given id by string equality; false while no
     * room info is loaded.
     */
    boolean isTeacher(String userId) {
        return classRoomInfo != null && classRoomInfo.getTeacherInfo().getUserId().equals(userId);
    }

    /**
     * True only for ids the member list has put into members.
     */
    boolean isMember(String userId) {
        return members.get(userId) != null;
    }

    /**
     * Arms the one-time setup, then starts the room-info, member-list chain.
     */
    private void reloadClassRoom() {
        firstLoad = true;
        loadClassRoomInfo();
    }

    /**
     * Builds a centred short toast with a custom view and starts the animated drawable before
     * showing it.
     */
    private void showNoPreToast() {
        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        View view = getLayoutInflater().inflate(R.layout.class_no_pre_layout, null, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.no_pre_image);
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.class_no_pre_ani);
        imageView.setImageDrawable(animationDrawable);
        animationDrawable.start();
        toast.setView(view);
        toast.show();
    }

    /**
     * On success the room fields are stored, the lesson-end check is started and the member list
     * is requested; the setup waits for that response. On failure a dialog offers a retry with no
     * limit, and cancelling leaves the screen without room info.
     */
    private void loadClassRoomInfo() {
        ClassAPI.requestClassRoomInfo(courseId, new BaseAPI.APIRequestListener<ClassRoomInfoResult>() {
            @Override
            public void onAPIRequestSuccess(ClassRoomInfoResult response) {
                classRoomInfo = response.getClassRoomInfo();
                chapterId = classRoomInfo.getChapterId();
                sections = classRoomInfo.getSectionInfos();
                sectionId = classRoomInfo.getSectionId();
                // The server's position is one-based: position 3 becomes index 2.
                sectionIndex = classRoomInfo.getPosition() - 1;

                // For users who are not paid, the free lesson count from the room is written to
                // the account, listeners are notified, and the room id is marked as a trial
                // lesson.
                if (!FreeTrialManager.getInstance().isPaidUser()) {
                    AccountManager.getInstance().getUserInfo().setFreeLessonCount(classRoomInfo.getFreeLessonCount());
                    AccountManager.getInstance().notifyUserChanged();

                    FreeTrialManager.getInstance().markTrialLesson(classRoomInfo.getId());
                }

                // startTime is set on every successful load, and a lesson-end check is scheduled
                // each time.
                startTime = System.currentTimeMillis();
                uiHandler.sendEmptyMessageDelayed(MSG_CHECK_LESSON_END, ONE_SECOND_MS);

                loadClassMembers();
            }

            @Override
            public void onAPIRequestFail(ClassRoomInfoResult response, String error) {
                Dialogs.showAlertDialog(ClassRoomActivity.this, "提示", "请求课堂信息失败，是否重试？", "重试", new ButtonDialog.Callback<MessageDialog>() {
                    @Override
                    public void onResult(MessageDialog data) {
                        loadClassRoomInfo();
                    }
                }, "取消", null);
            }
        });
    }

    /**
     * Attempts of the current member request sequence; reset to 0 on success or after the fifth
     * failure.
     */
    int memberRetryCount = 0;

    /**
     * Merges the response into members by user id and syncs both ban maps per member (flag 1 adds
     * the id, any other value removes it). It is called after the room info, on retries and each
     * time the members tab is chosen.
     */
    private void loadClassMembers() {
        memberRetryCount++;
        ClassAPI.requestClassMembers(courseId, new BaseAPI.APIRequestListener<ClassMembersResult>() {
            @Override
            public void onAPIRequestSuccess(ClassMembersResult response) {
                memberRetryCount = 0;
                List<ClassMemberInfo> list = response.getClassMembersInfo().getClassMemberInfos();
                // An empty or null list leaves members and the fragment unchanged, but the
                // one-time setup below still runs.
                if (list != null && list.size() > 0) {
                    for (ClassMemberInfo member : list) {
                        members.put(member.getUserId(), member);
                        if (member.getIsBanChat() == 1) {
                            bannedChatUsers.put(member.getUserId(), member.getUserId());
                        } else {
                            bannedChatUsers.remove(member.getUserId());
                        }

                        if (member.getIsBanVoice() == 1) {
                            bannedVoiceUsers.put(member.getUserId(), member.getUserId());
                        } else {
                            bannedVoiceUsers.remove(member.getUserId());
                        }
                    }

                    // The fragment gets a new list built from the map's values, in the map's
                    // order.
                    memberFragment.setMembers(new ArrayList<ClassMemberInfo>(members.values()));
                    memberFragment.setListenerCount(response.getClassMembersInfo().getVisitorCount());
                    memberFragment.setMemberCount(members.size());
                }
                // The one-time setup runs once per reloadClassRoom, on the first member response
                // after the room info has arrived: room info to the forum, own ban state, views,
                // the first chat connect and the preparation toast. Later responses only refresh
                // the list.
                if (firstLoad && classRoomInfo != null) {
                    if (AccountManager.getInstance().isLoggedIn()) {
                        forumFragment.setRoomInfo(AccountManager.getInstance().getUserInfo(), classRoomInfo);
                    }
                    String currentUserId = AccountManager.getInstance().getUserInfo().getUserId();
                    // The room info's own flags for the current user run after the member loop, so
                    // they override whatever the member list said about this user.
                    if (classRoomInfo.getIsBanChat()) {
                        bannedChatUsers.put(currentUserId, currentUserId);
                    } else {
                        bannedChatUsers.remove(currentUserId);
                    }

                    if (classRoomInfo.getIsBanVoice()) {
                        bannedVoiceUsers.put(currentUserId, currentUserId);
                    } else {
                        bannedVoiceUsers.remove(currentUserId);
                    }
                    forumFragment.setTextMuted(classRoomInfo.getIsBanChat());
                    forumFragment.setVoiceMuted(classRoomInfo.getIsBanVoice());
                    timetableFragment.setClassId(courseId);
                    setupClassRoomViews();
                    // The first connect after a load passes reconnect as false.
                    connectChat(false, getUserType(), classRoomInfo);

                    // Members who are not the teacher and have not prepared see the animated toast
                    // 900 ms later.
                    if (!isTeacher(currentUserId)) {
                        if (isMember(currentUserId) && !classRoomInfo.getHasPrepared()) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showNoPreToast();
                                }
                            }, 900);

                        }
                    }
                    firstLoad = false;
                }
            }
            @Override
            public void onAPIRequestFail(ClassMembersResult response, String error) {
                // Retries until five attempts have been made in a row, then resets the counter and
                // gives up until the next call.
                if (memberRetryCount < 5) {
                    loadClassMembers();
                } else {
                    memberRetryCount = 0;
                }
            }
        });
    }

    /**
     * Ignores taps on the current user. Only the teacher or a class member gets a menu: the
     * teacher sees private chat, ban or unban toggles and report; a member sees private chat and
     * report.
     */
    @Override
    public void onResult(final String userId, final String nickname) {
        if (!AccountManager.getInstance().isCurrentUser(userId)) {
            if (isTeacher(currentUser.getUserId()) || isMember(currentUser.getUserId())) {
                DialogItem.ItemClickListener callback = new DialogItem.ItemClickListener() {
                    @Override
                    public void onItemClick(DialogItem item, final int position) {
                        // The member is looked up when an item is clicked, not when the menu was
                        // built.
                        final ClassMemberInfo memberInfo = members.get(userId);
                        switch (item.getId()) {
                            case ACTION_PRIVATE_CHAT: {
                                PrivateMessageActivity.start(ClassRoomActivity.this, userId, nickname);
                                break;
                            }
                            // The third argument picks the kind: 0 for text chat and 1 for voice,
                            // matching which map each success updates; the fourth is true to ban
                            // and false to lift it.
                            case ACTION_BAN_CHAT:
                                ClassAPI.banUser(memberInfo.getCourseId(), memberInfo.getUserId(), 0, true, new BaseAPI.APIRequestListener<BaseData>() {
                                    @Override
                                    public void onAPIRequestSuccess(BaseData response) {
                                        ToastUtils.showToast(memberInfo.getNickname() + "已被禁言");
                                        // The local map changes only after the server accepts the
                                        // ban, then the member list is redrawn.
                                        getBannedChatUsers().put(memberInfo.getUserId(), memberInfo.getUserId());
                                        memberFragment.refresh();
                                    }

                                    @Override
                                    public void onAPIRequestFail(BaseData response, String error) {
                                        ToastUtils.showToast(memberInfo.getNickname() + "禁言失败");
                                    }
                                });
                                break;
                            case ACTION_BAN_VOICE:
                                ClassAPI.banUser(memberInfo.getCourseId(), memberInfo.getUserId(), 1, true, new BaseAPI.APIRequestListener<BaseData>() {
                                    @Override
                                    public void onAPIRequestSuccess(BaseData response) {
                                        ToastUtils.showToast(memberInfo.getNickname() + "已被禁语音");
                                        getBannedVoiceUsers().put(memberInfo.getUserId(), memberInfo.getUserId());
                                        memberFragment.refresh();
                                    }

                                    @Override
                                    public void onAPIRequestFail(BaseData response, String error) {
                                        ToastUtils.showToast(memberInfo.getNickname() + "禁止语音失败");
                                    }
                                });
                                break;
                            case ACTION_REPORT:
                                ToastUtils.showToast("举报成功");
                                break;
                            case ACTION_KICK:
                                ClassAPI.kickUser(memberInfo.getCourseId(), memberInfo.getUserId(), new BaseAPI.APIRequestListener<BaseData>() {
                                    @Override
                                    public void onAPIRequestSuccess(BaseData response) {

                                    }

                                    @Override
                                    public void onAPIRequestFail(BaseData response, String error) {

                                    }
                                });
                                break;
                            case ACTION_UNBAN_CHAT: {
                                ClassAPI.banUser(memberInfo.getCourseId(), memberInfo.getUserId(), 0, false, new BaseAPI.APIRequestListener<BaseData>() {
                                    @Override
                                    public void onAPIRequestSuccess(BaseData response) {
                                        ToastUtils.showToast(memberInfo.getNickname() + "的文聊已解禁");
                                        getBannedChatUsers().remove(memberInfo.getUserId());
                                        memberFragment.refresh();
                                    }

                                    @Override
                                    public void onAPIRequestFail(BaseData response, String error) {
                                        ToastUtils.showToast(memberInfo.getNickname() + "的文聊解禁失败");
                                    }
                                });
                                break;
                            }
                            case ACTION_UNBAN_VOICE: {
                                ClassAPI.banUser(memberInfo.getCourseId(), memberInfo.getUserId(), 1, false, new BaseAPI.APIRequestListener<BaseData>() {
                                    @Override
                                    public void onAPIRequestSuccess(BaseData response) {
                                        ToastUtils.showToast(memberInfo.getNickname() + "的语音聊天已解禁");
                                        getBannedVoiceUsers().remove(memberInfo.getUserId());
                                        memberFragment.refresh();
                                    }

                                    @Override
                                    public void onAPIRequestFail(BaseData response, String error) {
                                        ToastUtils.showToast(memberInfo.getNickname() + "的语音聊天解禁失败");
                                    }
                                });
                                break;
                            }
                        }
                    }
                };

                List<DialogItem> items = new ArrayList<DialogItem>();
                getUserType();
                ClassMemberInfo member = members.get(userId);
                if (isTeacher(currentUser.getUserId())) {
                    items.add(PRIVATE_CHAT_ITEM);
                    // A user who is not a class member, such as a trial listener, has no ban items.
                    if (member != null) {
                        // Each pair shows the unban item when the id is already in the map and the
                        // ban item otherwise.
                        items.add(getBannedChatUsers().containsKey(userId) ? UNBAN_CHAT_ITEM : BAN_CHAT_ITEM);
                        items.add(getBannedVoiceUsers().containsKey(userId) ? UNBAN_VOICE_ITEM : BAN_VOICE_ITEM);
                    }
                    items.add(REPORT_ITEM);
                    DialogItem[] dialogItems = new DialogItem[items.size()];
                    items.toArray(dialogItems);
                    actionDialog = new ListDialog(this, dialogItems, callback, false);
                    actionDialog.show();
                } else if (isMember(currentUser.getUserId())) {
                    items.add(PRIVATE_CHAT_ITEM);
                    items.add(REPORT_ITEM);
                    DialogItem[] dialogItems = new DialogItem[items.size()];
                    items.toArray(dialogItems);
                    actionDialog = new ListDialog(this, dialogItems, callback, true);
                    actionDialog.show();
                }
            }
        }
    }

    /**
     * Uses the same reconnect rule as the 8 s check. The connect it may start runs on its own
     * thread, so the check below can see the client before that attempt finishes.
     */
    @Override
    public void onStartTalk(String userId) {
        if (EnvironmentUtils.NetworkState.isConnected()) {
            if (chatClient == null || (!chatClient.connected() && AccountManager.getInstance().isLoggedIn())) {
                connectChat(true, getUserType(), classRoomInfo);
            }
        }
        if (chatClient == null || !chatClient.connected()) {
            ToastUtils.showToast("服务断开，请检查您的网络或退出课堂并重新进入课堂～");
        }
    }

    /**
     * Drops the last queue entry for that user locally.
     */
    @Override
    public void onStopTalk(String userId) {
        removeVoiceUser(userId);
    }

    /**
     * Turns seconds into minutes and seconds; minutes are not capped at 59. Example: 3725 gives 62
     * and 5, shown as "62:05".
     */
    private String formatLapse(long lapse) {
        int mins = (int) (lapse / 60);
        int seconds = (int) (lapse % 60);
        return String.format("%02d:%02d", mins, seconds);
    }

    // ---------------接受事件或信息-------------
    public class IChatServer {
        /**
         * Each method here ignores a null map, builds its message object on the calling thread and
         * posts the UI work to uiHandler. For a chat line the avatar comes from members when the
         * sender is known there, otherwise from the message.
         */
        public void getMessage(final HashMap<String, Object> vars) {
            if (vars != null) {
                final ChatMessage message = new ChatMessage(vars);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ClassMemberInfo member = members.get(message.getUserId());
                        ChatMessageItem item = new ChatMessageItem(message.getContent(), message.getUserId(), message.getNickname(), member == null ? message.getAvatar() : member.getAvatar());
                        forumFragment.addMessage(item);
                    }
                });
            }
        }

        /**
         * Converts the whole batch of earlier messages first, then adds them to the forum in one
         * call; an empty batch is ignored.
         */
        public void ServerLastMessage(final List<HashMap<String, Object>> vars) {
            if (vars != null && vars != null && vars.size() > 0) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        List<com.mellatec.dafan.app.course.classroom.ChatMessage> messages = new ArrayList<com.mellatec.dafan.app.course.classroom.ChatMessage>();
                        for (HashMap<String, Object> var : vars) {
                            ChatMessage message = new ChatMessage(var);
                            ClassMemberInfo member = members.get(message.getUserId());
                            messages.add(new ChatMessageItem(message.getContent(), message.getUserId(), message.getNickname(), member == null ? message.getAvatar() : member.getAvatar()));
                        }
                        forumFragment.addMessages(messages);
                    }
                });
            }
        }

        /**
         * Adds a system line for the joining user, greets the teacher with a toast, and when the
         * message is about the current user disables voice if its voice state converts to a number
         * above 0.
         */
        public void welcome(final HashMap<String, Object> vars) {
            if (vars != null) {
                final WelcomeMessage message = new WelcomeMessage(vars);
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        LogUtils.debug("zhangsan", "welcome-voiceUserId:" + message.getUserId());
                        forumFragment.addMessage(new SystemMessage(message.getUserId(), message.getNickname(), "", "课堂"));

                        if (isTeacher(message.getUserId())) {
                            forumFragment.showToast(String.format("欢迎老师（%s）进入课堂", message.getNickname()), message.getNickname());
                        }

                        if (AccountManager.getInstance().getUserInfo().getUserId().equals(message.getUserId()))
                            forumFragment.setVoiceDisabled((ConvertUtils.toInt(message.getVoiceState()) > 0));
                    }
                });
            }
        }

        /**
         * For the current user the matching forum control is muted or unmuted and a toast explains
         * why. For every user the ban map is updated and the member list redrawn. Ban type 0 means
         * text chat; any other value means voice.
         */
        public void ServerBanMessage(final HashMap<String, Object> vars) {
            if (vars != null) {
                final BanMessage message = new BanMessage(vars);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.debug("zhangsan", "ServerBanMessage");

                        // 如果是自己
                        if (AccountManager.getInstance().isLoggedIn() && AccountManager.getInstance().getUserInfo().getUserId().equals(message.getUserId())) {
                            if (message.getBanType() == 0) {
                                forumFragment.setTextMuted(message.isBanned());
                            } else {
                                forumFragment.setVoiceMuted(message.isBanned());
                            }
                            if (message.isBanned()) {
                                forumFragment.showToast(message.getBanType() == 0 ? "您被老师禁止文聊" : "您被老师禁止语音", null);
                            } else {
                                forumFragment.showToast(message.getBanType() == 0 ? "老师恢复了您的文聊功能" : "老师恢复了您的语音功能", null);
                            }
                        }
                        // 更新本地缓存
                        if (message.getBanType() == 0) {
                            if (message.isBanned()) {
                                bannedChatUsers.put(message.getUserId(), message.getUserId());
                            } else {
                                bannedChatUsers.remove(message.getUserId());
                            }
                        } else {
                            if (message.isBanned()) {
                                bannedVoiceUsers.put(message.getUserId(), message.getUserId());
                            } else {
                                bannedVoiceUsers.remove(message.getUserId());
                            }
                        }
                        memberFragment.refresh();
                    }
                });
            }
        }

        /**
         * Adds a JoinMessage built from the message's user id and nickname to the forum.
         */
        public void ServerSendKickUser(final HashMap<String, Object> vars) {
            if (vars != null) {
                final KickMessage message = new KickMessage(vars);
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        LogUtils.debug("zhangsan", "ServerSendKickUser");
                        forumFragment.addMessage(new JoinMessage(message.getUserId(), message.getNickname()));
                    }
                });
            }
        }

        /**
         * Same chapter: only the section id changes and the view is refreshed. New chapter: the
         * chapter id is stored and the section list is fetched again, with the view refreshed when
         * it arrives.
         */
        public void ServerSetCourseSection(final HashMap<String, Object> vars) {
            if (vars != null) {
                final SetSectionMessage message = new SetSectionMessage(vars);
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        LogUtils.debug("zhangsan", "ServerSetCourseSection:"+ message.getChapterId() + ":" + message.getSectionId());

                        forumFragment.showToast(String.format("老师切换了新的章节:%s", message.getSectionName()), null);
                        if (chapterId == message.getChapterId()) {
                            sectionId = message.getSectionId();
                            sectionIndex = indexOfSection(sectionId);
                            refreshSection();
                        } else {
                            chapterId = message.getChapterId();
                            loadSections(message.getSectionId());
                        }
                    }
                });
            }
        }

        /**
         * Example: with A in the queue, B starts, giving [A, B]; there is no teacher entry, so
         * only A is kept and A is the speaker. With [A, T] where T is the teacher, every
         * non-teacher entry goes and T speaks. Everyone but the chosen speaker has voice disabled
         * 100 ms later.
         */
        public void ServerStartVoice(final HashMap<String, Object> vars) {
            if (vars != null) {
                final VoiceSpeaker message = new VoiceSpeaker(vars);
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        VoiceSpeaker speaker;
                        voiceQueue.add(message);
                        // The teacher keeps the floor; otherwise the earliest speaker does
                        if (voiceQueue.size() > 1) {
                            int size = voiceQueue.size();
                            speaker = findVoiceUser(classRoomInfo.getTeacherUserId());
                            if (speaker != null) {
                                for (int i = size - 1; i >= 0; i--) {
                                    if (!voiceQueue.get(i).getUserId().equals(classRoomInfo.getTeacherUserId())) {
                                        voiceQueue.remove(i);
                                    }
                                }
                            } else {
                                speaker = voiceQueue.get(0);
                                for (int i = size - 1; i >= 1; i--) {
                                    voiceQueue.remove(i);
                                }
                            }
                        } else {
                            speaker = message;
                        }
                        // The id is captured now because the queue may change before the delayed
                        // runnable runs.
                        final String finalVoiceUserId = speaker.getUserId();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                forumFragment.setVoiceDisabled(!AccountManager.getInstance().getUserInfo().getUserId().equals(finalVoiceUserId));
                            }
                        }, 100);
                        forumFragment.showToast(String.format("%s正在发言", speaker.getNickname()), speaker.getNickname());
                    }
                });
            }
        }

        /**
         * Removes the last entry for that user. Voice is re-enabled and the end is announced only
         * once the queue is empty; while others remain, the disabled state set by the last start
         * stays.
         */
        public void ServerEndVoice(final HashMap<String, Object> vars) {
            if (vars != null) {
                final VoiceSpeaker message = new VoiceSpeaker(vars);
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        LogUtils.debug("zhangsan", "ServerEndVoice");
                        removeVoiceUser(message.getUserId());
                        if (voiceQueue.isEmpty()) {
                            forumFragment.setVoiceDisabled(false);
                            forumFragment.showToast(String.format("%s发言结束", message.getNickname()), message.getNickname());
                        }
                    }
                });
            }
        }

        /**
         * Forwards the new status to the forum, adds a status line from the teacher's info, shows
         * a toast and stores the status. Status 1 resets the lapse to 0 and restarts the clock
         * from now.
         */
        public void ServerChangeClass(final HashMap<String, Object> vars) {
            if (vars != null) {
                final ChangeClassMessage message = new ChangeClassMessage(vars);
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        LogUtils.debug("zhangsan", "ServerChangeClass");
                        forumFragment.setCourseStatus(message.getStatus());
                        forumFragment.addMessage(new ClassStatusMessage(message.getStatus(), classRoomInfo.getTeacherUserId(), classRoomInfo.getTeacherInfo().getNickName(), classRoomInfo.getTeacherInfo().getAvatar()));
                        forumFragment.showToast(message.getStatus() == 1 ? "上课喽~~" : "本节课已经结束，请到自学园地或到广场实战练习", "");
                        classRoomInfo.setCourseStatus(message.getStatus());
                        if (message.getStatus() == 1) {
                            lapseStartTime = System.currentTimeMillis();
                            classTimeView.setVisibility(View.VISIBLE);
                            classRoomInfo.setClassLapse(0);
                            classTimeView.setText(formatLapse(classRoomInfo.getClassLapse()));
                            uiHandler.sendEmptyMessageDelayed(MSG_TICK_CLASS_CLOCK, ONE_SECOND_MS);
                        }
                    }
                });
            }
        }
    }


    // ------------------------voice-----------------------


    private VoiceSpeaker findVoiceUser(String userId) {
        // Returns the first entry with that user id, or null.
        VoiceSpeaker result = null;

        int j = voiceQueue.size();

        for (int i = 0; i < j; i++) {
            if (voiceQueue.get(i).getUserId().equals(userId)) {
                result = voiceQueue.get(i);
                break;
            }
        }

        return result;
    }

    /**
     * Scans from the end, so of several entries for one user only the last is removed.
     */
    private void removeVoiceUser(String userId) {
        if (!voiceQueue.isEmpty()) {
            int i = voiceQueue.size() - 1;
            for (; i >= 0; i--) {
                if (voiceQueue.get(i).getUserId().equals(userId)) {
                    voiceQueue.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Attempts of the current section request sequence; reset to 0 on success or after the fifth
     * failure.
     */
    private int sectionRetryCount = 0;

    /**
     * The parameter hides the field, so the field is written through ClassRoomActivity.this. The
     * list and current section are replaced only when the response holds at least one section;
     * failures retry until five attempts have been made.
     */
    private void loadSections(final int sectionId) {
        sectionRetryCount++;
        ClassAPI.requestSections(sectionId, new BaseAPI.APIRequestListener<SectionListResult>() {
            @Override
            public void onAPIRequestSuccess(SectionListResult response) {
                sectionRetryCount = 0;
                List<SectionInfo> list = response.getSectionListInfo().getSectionInfos();
                if (list != null && list.size() > 0) {
                    sections = list;
                    ClassRoomActivity.this.sectionId = sectionId;
                    sectionIndex = indexOfSection(ClassRoomActivity.this.sectionId);
                    refreshSection();
                }
            }

            @Override
            public void onAPIRequestFail(SectionListResult response, String error) {
                if (sectionRetryCount < 5) {
                    loadSections(sectionId);
                } else {
                    sectionRetryCount = 0;
                }
            }
        });

    }

    /**
     * Returns null for a null list or an index outside 0 .. size - 1.
     */
    private SectionInfo getSectionAt(int index) {
        return (sections != null) && (index >= 0) && (index < sections.size()) ? sections.get(index) : null;
    }

    /**
     * Returns 0 when the id is not found, so an unknown id selects the first section.
     */
    private int indexOfSection(int sectionId) {
        int result = 0;
        if (sections != null) {
            int size = sections.size();
            for (int i = 0; i < size; i++) {
                if (sections.get(i).getId() == sectionId) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Opens the section list at the current course, chapter and section.
     */
    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        ClassSectionListActivity.start(this, courseId, chapterId, sectionId);
    }

    /**
     * The action menu is dismissed when the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (actionDialog != null) {
            actionDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().getDecorView().setKeepScreenOn(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().getDecorView().setKeepScreenOn(false);
    }

    /**
     * Stops the three repeating timers, closes the chat client and stops listening to call state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHandler.removeMessages(MSG_CHECK_CONNECTION);
        uiHandler.removeMessages(MSG_TICK_CLASS_CLOCK);
        uiHandler.removeMessages(MSG_CHECK_LESSON_END);
        // The client is closed whether or not it reports connected.
        if (chatClient != null) {
            try {
                chatClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            chatClient = null;
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    // ---------------------- tab related -----------------

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Focus inside the tab widget is blocked while the tab is set from the pager, then the old
     * setting is restored.
     */
    @Override
    public void onPageSelected(int position) {
        TabWidget tabWidget = tabHost.getTabWidget();
        int oldFocusability = tabWidget.getDescendantFocusability();
        tabWidget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        tabWidget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTabChanged(String tabId) {
        int current = tabHost.getCurrentTab();
        if (classRoomPager != null) {
            classRoomPager.setCurrentItem(current);
        }
        // Indices follow the fragment order: 0 forum, 1 members, 2 timetable. The member reload
        // runs the one-time setup only if it is still pending.
        switch (current) {
            case 1:
                loadClassMembers();
                break;
            case 2:
                timetableFragment.refreshIfEmpty();
                break;
        }
    }
}
