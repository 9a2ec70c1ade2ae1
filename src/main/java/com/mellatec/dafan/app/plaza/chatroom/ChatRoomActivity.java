/*
 * Runs a chat room screen with two paged tabs, a public forum and a member list, for one channel
 * passed in the launching intent. Channel details are fetched first, and their success opens a
 * ChatClient connection on a background thread. IChatServer receives server events as raw maps,
 * wraps them in message objects, and posts the screen changes through uiHandler. The activity, its
 * callbacks and the fragments share the channel, the member map, the two banned-user maps and the
 * speaker list. A code-1 handler message keeps polling the connection every 8 seconds and
 * reconnects when it is lost, until onDestroy removes it.
 */
package com.mellatec.dafan.app.plaza.chatroom;

import chat.BanMessage;
import chat.ChatClient;
import chat.ChatMessage;
import chat.KickMessage;
import chat.VoiceSpeaker;
import chat.WelcomeMessage;

import account.AccountManager;

import app.shared.CityManager;

import ui.dialog.ButtonDialog;
import ui.dialog.DialogItem;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.ActivityTabContent;
import com.mellatec.common.fragment.SimpleFragmentPagerAdapter;
import com.mellatec.common.lib.utils.ConvertUtils;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.component.ListDialog;
import com.mellatec.dafan.app.component.SimplePopup;
import com.mellatec.dafan.app.course.classroom.ChatMessageItem;
import com.mellatec.dafan.app.course.classroom.JoinMessage;
import com.mellatec.dafan.app.course.classroom.PairCallback;
import com.mellatec.dafan.app.course.classroom.SystemMessage;
import com.mellatec.dafan.app.relation.PrivateMessageActivity;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.PlazaAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.ChannelDetailResult;
import com.mellatec.dafan.core.data.ChannelInfo;
import com.mellatec.dafan.core.data.ChannelMemberInfo;
import com.mellatec.dafan.core.data.ChannelMemberResult;
import com.mellatec.dafan.core.data.CityData;
import com.mellatec.dafan.core.data.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements the pager and tab listeners so that a swipe and a tab tap each move the other
 * control. PairCallback supplies onResult, which opens the member action dialog, and TalkListener
 * reports voice talk starting and stopping.
 */
public class ChatRoomActivity extends StickActionBarActivity implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener,
        PairCallback, ChatForumFragment.TalkListener {

    /**
     * These indices match the order of the fragments array built in onCreate: the forum is page 0
     * and the members are page 1.
     */
    private final static int TAB_INDEX_FORUM = 0;
    private final static int TAB_INDEX_MEMBER = 1;

    /**
     * Delay between runs of the code-1 reconnect check, 8000 ms.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 8000;
    /**
     * These codes are DialogItem ids, and onItemClick switches on item.getId(), so the values need
     * only be distinct and the order of items in a dialog does not matter.
     */
    private final static int CODE_PRIVATE_CHAT = 0;
    private final static int CODE_BAN_CHAT = 1;
    private final static int CODE_BAN_VOICE = 2;
    private final static int CODE_KICK = 3;
    private final static int CODE_REPORT = 4;
    private static final int CODE_UNBAN_CHAT = 6;
    private static final int CODE_UNBAN_VOICE = 7;

    /**
     * Shared static items reused by every member dialog. Each ban and unban pair carries different
     * codes, and onResult picks one from the pair according to the banned-user maps.
     */
    private static final DialogItem PRIVATE_CHAT_ITEM = new DialogItem(CODE_PRIVATE_CHAT, 0, "与TA私聊");
    private static final DialogItem BAN_CHAT_ITEM = new DialogItem(CODE_BAN_CHAT, 0, "禁止文聊");
    private static final DialogItem BAN_VOICE_ITEM = new DialogItem(CODE_BAN_VOICE, 0, "禁止语音");
    private static final DialogItem REPORT_ITEM = new DialogItem(CODE_REPORT, 0, "举报");
    private static final DialogItem UNBAN_CHAT_ITEM = new DialogItem(CODE_UNBAN_CHAT, 0, "允许文聊");
    private static final DialogItem UNBAN_VOICE_ITEM = new DialogItem(CODE_UNBAN_VOICE, 0, "允许语音");

    /**
     * Equal to the member tab index because pages and tabs share one order.
     */
    private static final int PAGE_INDEX_MEMBER = TAB_INDEX_MEMBER;

    private TabHost tabHost;
    private ViewPager viewPager;
    private ChatForumFragment forumFragment;
    private ChatMemberFragment memberFragment;
    private ChatClient chatClient;
    private ChannelInfo channel;
    private View boardView;
    private TextView issueContentView;
    private TextView memberCountView;
    private TextView roomIdView;

    private UserInfo currentUser;
    private long lastRefreshTime;
    /**
     * Keyed by user id. LinkedHashMap keeps first-insertion order, so the member list order stays
     * stable across reloads. Later loads overwrite entries but never remove any.
     */
    private LinkedHashMap<String, ChannelMemberInfo> memberInfos = new LinkedHashMap<String, ChannelMemberInfo>();

    /**
     * Both maps are used as sets, with the user id as key and value. The getters return these same
     * objects, so changes made through them land here.
     */
    HashMap<String, String> bannedChatUsers = new HashMap<String, String>();
    HashMap<String, String> bannedVoiceUsers = new HashMap<String, String>();
    /**
     * Current voice speakers. ServerStartVoice trims this list after each add, keeping either the
     * owner's entries or only the earliest speaker.
     */
    LinkedList<VoiceSpeaker> voiceSpeakers = new LinkedList<VoiceSpeaker>();
    /**
     * Counts requests in the current member-load chain. It is reset on success, or after the fifth
     * failed request.
     */
    int memberRetryCount = 0;

    /**
     * The Handler is built without a Looper argument, so it binds to the thread that constructs
     * the activity, which is the main thread. All runnables posted to it therefore touch views
     * safely.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 1 is the reconnect check. A run that reconnects leaves rescheduling to the
                // connectChatServer thread, and any other run reschedules itself. Only
                // removeMessages(1) in onDestroy stops it.
                case 1:
                    // reconnect if the chat connection was lost
                    if (EnvironmentUtils.NetworkState.isAvailable()) {
                        // A null client always needs a connection. An existing client needs one
                        // only when it is disconnected and a user is logged in.
                        boolean needConnect = chatClient == null;
                        if (!needConnect) {
                            if (!chatClient.connected()
                                    && AccountManager.getInstance().isLoggedIn()) {
                                needConnect = true;
                            }
                        }
                        if (needConnect) {
                            connectChatServer(true, currentUserType(), channel);
                            break;
                        }
                    }
                    // Rescheduled even when the network is unavailable, so the check keeps polling
                    // until the network returns. Only one check is kept pending.
                    uiHandler.removeMessages(1);
                    uiHandler.sendEmptyMessageDelayed(1, HEARTBEAT_INTERVAL_MS);
                    break;
            }
        }
    };

    /**
     * Kept in a field so that onPause can dismiss a dialog that is still showing.
     */
    private ListDialog actionDialog;
    private SimplePopup actionMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("阿拉读新闻");
        setContentView(R.layout.chat_room_layout);
        boardView = findViewById(R.id.class_room_board);
        issueContentView = (TextView) findViewById(R.id.chat_issue_content);
        memberCountView = (TextView) findViewById(R.id.member_count);
        roomIdView = (TextView) findViewById(R.id.room_id);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found by id must have setup() called before tabs are added.
        tabHost.setup();
        tabHost.setOnTabChangedListener(this);

        // Each tab needs its own indicator view, so sub_tab is inflated once per tab and its
        // bubble is hidden.
        View tabBubble = LayoutInflater.from(this).inflate(R.layout.sub_tab, null, false);
        ((TextView) tabBubble.findViewById(R.id.main_tab_title)).setText("公屏");
        tabBubble.findViewById(R.id.main_tab_bubble).setVisibility(View.GONE);
        // The pages themselves live in the ViewPager. Selecting a tab moves the pager through
        // onTabChanged.
        tabHost.addTab(tabHost.newTabSpec("forum").setIndicator(tabBubble).setContent(new ActivityTabContent(this)));
        tabBubble = LayoutInflater.from(this).inflate(R.layout.sub_tab, null, false);
        ((TextView) tabBubble.findViewById(R.id.main_tab_title)).setText("成员");
        tabBubble.findViewById(R.id.main_tab_bubble).setVisibility(View.GONE);
        tabHost.addTab(tabHost.newTabSpec("member").setIndicator(tabBubble).setContent(new ActivityTabContent(this)));

        viewPager = (ViewPager) findViewById(R.id.class_room_pager);
        // A limit of 3 is above the two pages, so both fragments stay alive once they are created.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(this);

        forumFragment = new ChatForumFragment();
        memberFragment = new ChatMemberFragment();
        forumFragment.setTalkListener(this);
        forumFragment.setMessageListener(this);
        memberFragment.setListener(this);
        Fragment[] fragments = new Fragment[]{forumFragment, memberFragment};
        viewPager.setAdapter(new SimpleFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        viewPager.setCurrentItem(TAB_INDEX_FORUM);
        // The launching intent goes through onNewIntent. This must run after the fragments exist,
        // because onNewIntent calls memberFragment.setChannel.
        onNewIntent(getIntent());

        // Captured once here. onResult uses it to decide whether the viewer owns the channel.
        currentUser = AccountManager.getInstance().getUserInfo();
        // The listener does nothing, but setting it makes the board clickable, so taps on the
        // board are consumed there.
        boardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        getWindow().getDecorView().setKeepScreenOn(true);
        // Registers for call-state changes. onDestroy unregisters the same listener instance with
        // LISTEN_NONE.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Reads the extra that start() puts under "channel_info". When it is absent, nothing
            // is loaded.
            channel = (ChannelInfo) intent.getSerializableExtra("channel_info");
            if (channel != null) {
                // The more-actions icon appears only when the channel owner's id equals the
                // logged-in user's id.
                if (!TextUtils.isEmpty(channel.getUserId())) {
                    if (channel.getUserId().equals(AccountManager.getInstance().getUserInfo().getUserId())) {
                        setActionIconResource(R.drawable.icon_action_more);
                    }
                }
                memberFragment.setChannel(channel);
                showChannelInfo(channel);
                // The detail request replaces this intent copy of the channel, and its success is
                // what opens the chat connection.
                loadChannelDetail(channel.getId());
            }
        }
    }

    /**
     * Returns false whenever no channel is set. Otherwise it compares the channel owner's id with
     * the given id.
     */
    boolean isOwner(String userId) {
        return channel != null && channel.getUserId().equals(userId);
    }

    /**
     * Returns -1 when no user is logged in or no channel is set. The value is sent to the server
     * as "user_type".
     */
    private int currentUserType() {
        return AccountManager.getInstance().isLoggedIn() && channel != null ? AccountManager.getInstance().getUserInfo().getUserType() : -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop clears keep-screen-on, so it is set again here whenever the activity returns to
        // the foreground.
        getWindow().getDecorView().setKeepScreenOn(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keep-screen-on is set in onStart and cleared here.
        getWindow().getDecorView().setKeepScreenOn(false);
    }

    public HashMap<String, String> getBannedChatUsers() {
        return bannedChatUsers;
    }

    public HashMap<String, String> getBannedVoiceUsers() {
        return bannedVoiceUsers;
    }

    /**
     * On failure, a dialog offers a retry that calls this method again with the same id. Cancel
     * has no callback, so no connection is opened in that case. On success, the server's channel
     * replaces the field, the header is refreshed, the first connection is made, and the current
     * user's own ban state is applied.
     */
    private void loadChannelDetail(final int channelId) {
        PlazaAPI.requestChannelDetailInfo(channelId, new BaseAPI.APIRequestListener<ChannelDetailResult>() {
            @Override
            public void onAPIRequestFail(ChannelDetailResult result, String msg) {
                Dialogs.showAlertDialog(ChatRoomActivity.this, "提示",
                        "请求数据失败，是否重试？",
                        "重试",
                        new ButtonDialog.Callback<MessageDialog>() {
                            @Override
                            public void onResult(MessageDialog modal) {
                                loadChannelDetail(channelId);
                            }
                        }, "取消", null);
            }

            @Override
            public void onAPIRequestSuccess(ChannelDetailResult result) {
                channel = result.getChannelInfo();
                if (!TextUtils.isEmpty(channel.getUserId())) {
                    if (channel.getUserId().equals(AccountManager.getInstance().getUserInfo().getUserId())) {
                        setActionIconResource(R.drawable.icon_action_more);
                    }
                }
                showChannelInfo(channel);
                // isReconnect is false only on this first connection. The reconnect check and
                // onStartTalk pass true.
                connectChatServer(false, currentUserType(), channel);
                // Only a logged-in user joins the forum. The connection above is made either way.
                if (AccountManager.getInstance().isLoggedIn()) {
                    forumFragment.joinChannel(AccountManager.getInstance().getUserInfo(), channel);
                }
                memberFragment.setChannel(channel);
                // The current user's ban flags are copied from the channel into the shared maps,
                // so the fragments and member dialogs agree. For example, getIsBanChat() true puts
                // the user's own id into bannedChatUsers.
                String userId = AccountManager.getInstance().getUserInfo().getUserId();
                if (channel.getIsBanChat()) {
                    bannedChatUsers.put(userId, userId);
                } else {
                    bannedChatUsers.remove(userId);
                }
                if (channel.getIsBanVoice()) {
                    bannedVoiceUsers.put(userId, userId);
                } else {
                    bannedVoiceUsers.remove(userId);
                }
                forumFragment.setChatMuted(channel.getIsBanChat());
                forumFragment.setVoiceMuted(channel.getIsBanVoice());
            }
        });
    }

    /**
     * Each call counts one attempt, and a failure retries at once while the count is below 5.
     * Traced: call 1 sets the count to 1 and fails, then calls 2 to 5 follow, and after the fifth
     * failure 5 < 5 is false, so the count resets to 0. That makes at most five requests per
     * chain. Tab changes and welcome events can both start chains, and they share this counter.
     */
    private void loadChannelMembers() {
        memberRetryCount++;
        PlazaAPI.requestChannelMembers(channel.getId(), new BaseAPI.APIRequestListener<ChannelMemberResult>() {
            @Override
            public void onAPIRequestFail(ChannelMemberResult result, String msg) {
                if (memberRetryCount < 5) {
                    loadChannelMembers();
                } else {
                    memberRetryCount = 0;
                }
            }

            @Override
            public void onAPIRequestSuccess(ChannelMemberResult result) {
                memberRetryCount = 0;
                List<ChannelMemberInfo> infos = result.getInfos();
                // A null or empty result leaves the members, the banned maps and the count
                // unchanged.
                if (infos != null && infos.size() > 0) {
                    for (ChannelMemberInfo info : infos) {
                        // An entry for the same user replaces the old one. Members absent from
                        // this result stay in the map.
                        memberInfos.put(info.getUserId(), info);
                        if (info.getIsBanChat()) {
                            bannedChatUsers.put(info.getUserId(), info.getUserId());
                        } else {
                            bannedChatUsers.remove(info.getUserId());
                        }
                        if (info.getIsBanVoice()) {
                            bannedVoiceUsers.put(info.getUserId(), info.getUserId());
                        } else {
                            bannedVoiceUsers.remove(info.getUserId());
                        }
                    }
                    // A fresh list of the map values is passed in insertion order.
                    memberFragment.setMembers(new ArrayList<ChannelMemberInfo>(memberInfos.values()));
                    // The count shown is the map size, which replaces the channel or welcome count
                    // shown earlier.
                    memberCountView.setText(String.format("当前在线:%d", memberInfos.size()));
                }
            }
        });
    }

    /**
     * Called with the intent's channel and again with the detail result. The online count shown
     * here comes from the channel's user count.
     */
    private void showChannelInfo(ChannelInfo channel) {
        setTitle(channel.getTitle());
        issueContentView.setText(channel.getIssueContent());
        memberCountView.setText(String.format("当前在线:%d", channel.getUserCount()));
        roomIdView.setText(String.format("频道ID:%d", channel.getId()));
    }

    /**
     * Any previous client is closed and dropped before a new one is made. The new client is handed
     * to the forum fragment before the connect thread starts. The connect runs off the UI thread
     * and is followed by a new code-1 check while its client is still current.
     */
    private void connectChatServer(final boolean isReconnect, final int auth, final ChannelInfo channel) {
        if (chatClient != null) {
            try {
                chatClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            chatClient = null;
        }
        chatClient = new ChatClient();
        forumFragment.setChatClient(chatClient);
        // The local copy ties the thread and the follow-up check to this instance, even if
        // chatClient is replaced while the connect is running.
        final ChatClient client = chatClient;
        new Thread() {
            public void run() {
                // This channel is the parameter, which shadows the field.
                if (client != null && channel != null) {
                    client.client(chatServer);
                    UserInfo userInfo = AccountManager.getInstance().getUserInfo();
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("nickname", userInfo.getNickName());
                    params.put("userid", userInfo.getUserId());
                    params.put("avatar", userInfo.getAvatar());
                    params.put("user_type", auth);
                    params.put("isreconnect", isReconnect);
                    params.put("voice_chat_enabled", channel.getIsBanVoice());
                    params.put("text_chat_enabled", channel.getIsBanChat());
                    params.put("vip_type", userInfo.getVIPLevel());
                    String city;
                    // If isDirectCity accepts the province id, the province name is sent as the
                    // city. Otherwise the city is looked up by city id, and an empty string is
                    // sent when none is found.
                    if (CityManager.getInstance().isDirectCity(userInfo.getProvId())) {
                        city = CityManager.getInstance().getProvince(userInfo.getProvId()).getName();
                    } else {
                        CityData cityData = CityManager.getInstance().getCity(userInfo.getCityId());
                        city = cityData == null ? "" : cityData.getName();
                    }
                    params.put("city", city);
                    // Connect failures are printed and swallowed. The check scheduled below then
                    // sees a disconnected client and tries again.
                    try {
                        client.connect(channel.getChatUrl(), params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The follow-up is posted to uiHandler, and a check is scheduled only if no later
                // connectChatServer has replaced this client.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (client == chatClient) {
                            uiHandler.removeMessages(1);
                            uiHandler.sendEmptyMessageDelayed(1, HEARTBEAT_INTERVAL_MS);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        // The popup switches on the item's index, not its id. Index 0 opens issue import with the
        // current issue text, and index 1 opens room settings.
        actionMenu = new SimplePopup(this, DisplayUtils.dpToPx(128), new DialogItem[]{
                new DialogItem(0, R.drawable.icon_import_issue, "导入话题"),
                new DialogItem(1, R.drawable.icon_room_set, "频道设置")
        }, new DialogItem.ItemClickListener() {
            @Override
            public void onItemClick(DialogItem item, int index) {
                switch (index) {
                    case 0:
                        ImportIssueActivity.start(ChatRoomActivity.this, channel.getId(), channel.getIssueContent());
                        break;
                    case 1:
                        ChatRoomSettingActivity.start(ChatRoomActivity.this, channel);
                        break;
                }
            }
        });
        // The dp offsets place the popup under the action icon.
        actionMenu.showDropDownWithOffset(getActionIconView(), -DisplayUtils.dpToPx(86), DisplayUtils.dpToPx(2));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both the popup and the dialog are dismissed so neither stays open once the activity
        // leaves the foreground.
        if (actionMenu != null) {
            actionMenu.dismiss();
        }
        if (actionDialog != null && actionDialog.isShowing()) {
            actionDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending code-1 message ends the reconnect polling before the client is
        // closed.
        uiHandler.removeMessages(1);
        if (chatClient != null) {
            try {
                chatClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            chatClient = null;
        }
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Launches the room for a result. The channel travels under "channel_info", and the result is
     * set by ServerSetChannel and onActivityResult.
     */
    public static void start(Activity activity, ChannelInfo channel, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ChatRoomActivity.class)
                .putExtra("channel_info", channel), requestCode);
    }

    /**
     * One receiver instance is handed to every ChatClient that connectChatServer creates.
     */
    private IChatServer chatServer = new IChatServer();

    /**
     * Each method ignores a null map, builds its message object on the calling thread, and posts
     * the screen changes to uiHandler.
     */
    public class IChatServer {

        public void getMessage(HashMap<String, Object> message) {
            if (message != null) {
                // The chat.ChatMessage is converted into a ChatMessageItem for the forum on the UI
                // thread.
                final ChatMessage chatMessage = new ChatMessage(message);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatMessageItem entity = new ChatMessageItem(chatMessage.getContent(), chatMessage.getUserId(),
                                chatMessage.getNickname(), chatMessage.getAvatar());
                        forumFragment.addMessage(entity);
                    }
                });
            }
        }

        /**
         * A history batch is converted in order and handed to the forum in a single addMessages
         * call. An empty list is ignored.
         */
        public void ServerLastMessage(final List<HashMap<String, Object>> lastMessageList) {
            if (lastMessageList != null && lastMessageList != null && lastMessageList.size() > 0) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fully qualified name is needed because chat.ChatMessage is imported
                        // under the same simple name.
                        List<com.mellatec.dafan.app.course.classroom.ChatMessage> messageList = new ArrayList<com.mellatec.dafan.app.course.classroom.ChatMessage>();
                        for (HashMap<String, Object> message : lastMessageList) {
                            ChatMessage chatMessage = new ChatMessage(message);
                            messageList.add(new ChatMessageItem(chatMessage.getContent(), chatMessage.getUserId(),
                                    chatMessage.getNickname(), chatMessage.getAvatar()));
                        }
                        forumFragment.addMessages(messageList);
                    }
                });

            }
        }

        /**
         * Each join adds a system message, updates the online count, and shows a toast worded
         * differently for the owner. The member list is fetched only while no members have been
         * loaded yet. When the joiner is the current user, voice is disabled if the voice state
         * converts to more than 0; for example, "1" gives 1, so voice is disabled.
         */
        public void welcome(final HashMap<String, Object> serverRealTimeInfoList) {
            if (serverRealTimeInfoList != null) {
                final WelcomeMessage entity = new WelcomeMessage(serverRealTimeInfoList);

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.debug("chatdev", "welcome:" + entity.getOnlineCount());
                        forumFragment.addMessage(new SystemMessage(entity.getUserId(), entity.getNickname(), "", "房间"));
                        memberCountView.setText(String.format("当前在线:%d", entity.getOnlineCount()));
                        if (isOwner(entity.getUserId())) {
                            forumFragment.showToast(String.format("房主（%s）驾到", entity.getNickname()), entity.getNickname());
                        } else {
                            forumFragment.showToast(String.format("%s进入频道", entity.getNickname()), entity.getNickname());
                        }

                        if ((memberInfos == null || memberInfos.isEmpty()) && channel != null) {
                            loadChannelMembers();
                        }
                        if (AccountManager.getInstance().getUserInfo().getUserId().equals(entity.getUserId())) {
                            forumFragment.setVoiceDisabled(ConvertUtils.toInt(entity.getVoiceState()) > 0);
                        }
                    }
                });
            }
        }

        /**
         * Ban type 0 is text chat and any other value is voice, as the toast texts show. Only the
         * affected current user gets mute changes and a toast. The maps and the member list are
         * updated for every user.
         */
        public void ServerBanMessage(HashMap<String, Object> banMessage) {
            if (banMessage != null) {
                final BanMessage ban = new BanMessage(banMessage);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.debug("chatdev", "ServerBanMessage");
                        if (AccountManager.getInstance().isLoggedIn()
                                && AccountManager.getInstance().getUserInfo().getUserId().equals(ban.getUserId())) {
                            if (ban.getBanType() == 0) {
                                forumFragment.setChatMuted(ban.isBanned());
                            } else {
                                forumFragment.setVoiceMuted(ban.isBanned());
                            }
                            if (ban.isBanned()) {
                                forumFragment.showToast(ban.getBanType() == 0 ? "您被管理员禁止文聊" : "您被管理员禁止语音", null);
                            } else {
                                forumFragment.showToast(ban.getBanType() == 0 ? "管理员恢复了您的文聊功能" : "管理员恢复了您的语音功能", null);
                            }
                        }
                        // The maps change for any user, including the viewer, so the owner's next
                        // dialog shows the matching ban or unban item.
                        if (ban.getBanType() == 0) {
                            if (ban.isBanned()) {
                                bannedChatUsers.put(ban.getUserId(), ban.getUserId());
                            } else {
                                bannedChatUsers.remove(ban.getUserId());
                            }
                        } else {
                            if (ban.isBanned()) {
                                bannedVoiceUsers.put(ban.getUserId(), ban.getUserId());
                            } else {
                                bannedVoiceUsers.remove(ban.getUserId());
                            }
                        }
                        memberFragment.refresh();
                    }
                });
            }
        }

        public void ServerSendKickUser(HashMap<String, Object> kickWsMessage) {
            if (kickWsMessage != null) {
                final KickMessage kickMsg = new KickMessage(kickWsMessage);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.debug("chatdev", "ServerSendKickUser");
                        // A kick is shown only as a JoinMessage in the forum. The member map and
                        // ban maps are left unchanged.
                        forumFragment.addMessage(new JoinMessage(kickMsg.getUserId(), kickMsg.getNickname()));

                    }
                });
            }
        }

        public void ServerSetChannelNotice(HashMap<String, Object> notice) {
            if (notice != null) {
                final ChannelNoticeMessage noticeItem = new ChannelNoticeMessage(notice);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.debug("chatdev", "ServerSetChannelNotice:" + noticeItem.getChannelId() + ":" + noticeItem.getNotice());
                        forumFragment.showToast(String.format("管理员更换了话题"), null);
                        // The channel object is updated as well as the view, so issue import
                        // opened from the action menu receives the new text.
                        issueContentView.setText(noticeItem.getNotice());
                        channel.setIssueContent(noticeItem.getNotice());
                    }
                });
            }
        }

        /**
         * After the add, a list of two or more entries is trimmed. If the owner is in it, every
         * non-owner entry is removed; otherwise only the first entry is kept. For example, with
         * [A] speaking and B starting, the list becomes [A,B] and is trimmed to [A], and the toast
         * names A. With [A] and the owner O starting, [A,O] becomes [O].
         */
        public void ServerStartVoice(HashMap<String, Object> voiceSpeaker) {
            if (voiceSpeaker != null) {
                final VoiceSpeaker speaker = new VoiceSpeaker(voiceSpeaker);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        VoiceSpeaker item = speaker;
                        voiceSpeakers.add(speaker);
                        if (voiceSpeakers.size() > 1) {
                            int len = voiceSpeakers.size();
                            item = findVoiceSpeaker(channel.getUserId());
                            if (item != null) {
                                for (int i = len - 1; i >= 0; i--) {
                                    VoiceSpeaker current = voiceSpeakers.get(i);
                                    if (!current.getUserId().equals(channel.getUserId())) {
                                        voiceSpeakers.remove(i);
                                    }
                                }
                            } else {
                                item = voiceSpeakers.get(0);
                                for (int i = len - 1; i >= 1; i--) {
                                    voiceSpeakers.remove(i);
                                }
                            }
                        }
                        // Voice is then disabled for every user except the kept speaker, after a
                        // 100 ms delay. The id is copied to a final local for that runnable.
                        final String userId = item.getUserId();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                forumFragment.setVoiceDisabled(!AccountManager.getInstance().getUserInfo().getUserId().equals(userId));
                            }
                        }, 100);
                        LogUtils.debug("chatdev", "ServerstartVoice:" + voiceSpeakers.size());
                        forumFragment.showToast(String.format("%s正在发言", item.getNickname()), item.getNickname());
                    }
                });
            }
        }

        /**
         * Voice is re-enabled and the toast shown only when the list becomes empty. For example,
         * with [O] left after trimming and A ending, nothing is removed, so voice stays disabled.
         */
        public void ServerEndVoice(HashMap<String, Object> voiceSpeaker) {
            if (voiceSpeaker != null) {
                final VoiceSpeaker speaker = new VoiceSpeaker(voiceSpeaker);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeVoiceSpeaker(speaker.getUserId());
                        LogUtils.debug("chatdev", "ServerEndVoice:" + voiceSpeakers.size());
                        if (voiceSpeakers.isEmpty()) {
                            forumFragment.setVoiceDisabled(false);
                            forumFragment.showToast(String.format("%s发言结束", speaker.getNickname()), speaker.getNickname());
                        }
                    }
                });
            }
        }

        /**
         * The name, icon and password are copied into the channel and the title is updated. The
         * result is marked OK with "param_result" true, which tells the caller the channel
         * changed.
         */
        public void ServerSetChannel(final HashMap<String, Object> channelInfo) {
            if (channelInfo != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.debug("chatdev", "ServerSetChannel");
                        ChannelSettingMessage message = new ChannelSettingMessage(channelInfo);
                        channel.setTitle(message.getName());
                        channel.setIcon(message.getIcon());
                        channel.setPassword(message.getPassword());
                        setTitle(message.getName());
                        setResult(RESULT_OK, new Intent().putExtra("param_result", true));
                    }
                });
            }
        }
    }

    /**
     * Scans from the end and removes at most one entry, the last one with a matching id. An
     * unknown id changes nothing.
     */
    private void removeVoiceSpeaker(String userId) {
        if (!voiceSpeakers.isEmpty()) {
            for (int i = voiceSpeakers.size() - 1; i >= 0; i--) {
                VoiceSpeaker item = voiceSpeakers.get(i);
                if (item.getUserId().equals(userId)) {
                    voiceSpeakers.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns the first entry with a matching id, or null when there is none. The trimming in
     * ServerStartVoice uses this to detect the owner.
     */
    private VoiceSpeaker findVoiceSpeaker(String userId) {
        int len = voiceSpeakers.size();
        VoiceSpeaker item = null;

        for (int i = 0; i < len; i++) {
            VoiceSpeaker current = voiceSpeakers.get(i);
            if (current.getUserId().equals(userId)) {
                item = voiceSpeakers.get(i);
                break;
            }
        }

        return item;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        // Descendant focus is blocked while the tab is switched so the tab widget does not take
        // focus, and the old setting is restored afterwards. setCurrentTab then fires
        // onTabChanged, so swiping to the member page also reloads the members.
        widget.setDescendantFocusability(TabWidget.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTabChanged(String tabId) {
        // A tab tap moves the pager to the same index. Every selection of the member tab starts a
        // new member load.
        int index = tabHost.getCurrentTab();
        if (viewPager != null) {
            viewPager.setCurrentItem(index);
        }
        if (index == PAGE_INDEX_MEMBER) {
            loadChannelMembers();
        }
    }

    @Override
    public void onResult(final String userId, String currentUserId) {
        // Clicking one's own id does nothing. The owner gets private chat, a ban or unban item for
        // text and for voice chosen from the maps, and report. Every other viewer gets private
        // chat and report only.
        if (!AccountManager.getInstance().isCurrentUser(userId)) {
            DialogItem.ItemClickListener itemClickListener = new DialogItem.ItemClickListener() {
                @Override
                public void onItemClick(DialogItem item, int index) {
                    // The member is looked up again at click time from memberInfos, using the
                    // captured id.
                    final ChannelMemberInfo member = memberInfos.get(userId);
                    switch (item.getId()) {
                        case CODE_PRIVATE_CHAT:
                            PrivateMessageActivity.start(ChatRoomActivity.this, member.getUserId(), member.getNickname());
                            break;
                        case CODE_KICK:
                            PlazaAPI.kickUser(member.getChannelId(), member.getUserId(), new BaseAPI.APIRequestListener<BaseData>() {
                                @Override
                                public void onAPIRequestFail(BaseData result, String msg) {

                                }

                                @Override
                                public void onAPIRequestSuccess(BaseData result) {

                                }
                            });
                            break;
                        case CODE_BAN_CHAT:
                            // Ban type 0 means text and 1 means voice, matching the type read in
                            // ServerBanMessage. The local map changes only after the request
                            // succeeds.
                            PlazaAPI.banUser(member.getChannelId(), member.getUserId(),
                                    0, true, new BaseAPI.APIRequestListener<BaseData>() {
                                        @Override
                                        public void onAPIRequestFail(BaseData result, String msg) {
                                            ToastUtils.showToast(member.getNickname() + "禁止文聊失败");
                                        }

                                        @Override
                                        public void onAPIRequestSuccess(BaseData result) {
                                            ToastUtils.showToast(member.getNickname() + "已被禁止文聊");
                                            getBannedChatUsers().put(member.getUserId(), member.getUserId());
                                            memberFragment.refresh();
                                        }
                                    });
                            break;

                        case CODE_BAN_VOICE:
                            PlazaAPI.banUser(member.getChannelId(), member.getUserId(),
                                    1, true, new BaseAPI.APIRequestListener<BaseData>() {
                                        @Override
                                        public void onAPIRequestFail(BaseData result, String msg) {
                                            ToastUtils.showToast(member.getNickname() + "禁止语音失败");
                                        }

                                        @Override
                                        public void onAPIRequestSuccess(BaseData result) {
                                            ToastUtils.showToast(member.getNickname() + "已被禁语音");
                                            getBannedVoiceUsers().put(member.getUserId(), member.getUserId());
                                            memberFragment.refresh();
                                        }
                                    });
                            break;

                        case CODE_UNBAN_CHAT:
                            PlazaAPI.banUser(member.getChannelId(), member.getUserId(),
                                    0, false, new BaseAPI.APIRequestListener<BaseData>() {
                                        @Override
                                        public void onAPIRequestFail(BaseData result, String msg) {
                                            ToastUtils.showToast(member.getNickname() + "的文聊解禁失败");
                                        }

                                        @Override
                                        public void onAPIRequestSuccess(BaseData result) {
                                            ToastUtils.showToast(member.getNickname() + "的文聊已解禁");
                                            getBannedChatUsers().remove(member.getUserId());
                                            memberFragment.refresh();
                                        }
                                    });
                            break;

                        case CODE_UNBAN_VOICE:
                            PlazaAPI.banUser(member.getChannelId(), member.getUserId(),
                                    1, false, new BaseAPI.APIRequestListener<BaseData>() {
                                        @Override
                                        public void onAPIRequestFail(BaseData result, String msg) {
                                            ToastUtils.showToast(member.getNickname() + "的语音解禁失败");
                                        }

                                        @Override
                                        public void onAPIRequestSuccess(BaseData result) {
                                            ToastUtils.showToast(member.getNickname() + "的语音已解禁");
                                            getBannedVoiceUsers().remove(member.getUserId());
                                            memberFragment.refresh();
                                        }
                                    });
                            break;

                        case CODE_REPORT:
                            ToastUtils.showToast("举报成功");
                            break;
                    }
                }
            };
            List<DialogItem> items = new ArrayList<DialogItem>();
            ChannelMemberInfo member = memberInfos.get(userId);
            // Ownership is checked against the user captured in onCreate, not against the current
            // account.
            if (isOwner(currentUser.getUserId())) {
                items.add(PRIVATE_CHAT_ITEM);
                items.add(getBannedChatUsers().containsKey(member.getUserId()) ? UNBAN_CHAT_ITEM : BAN_CHAT_ITEM);
                items.add(getBannedVoiceUsers().containsKey(member.getUserId()) ? UNBAN_VOICE_ITEM : BAN_VOICE_ITEM);
                items.add(REPORT_ITEM);
                DialogItem[] itemArr = new DialogItem[items.size()];
                items.toArray(itemArr);
                actionDialog = new ListDialog(this, itemArr, itemClickListener, false);
                actionDialog.show();
            } else {
                items.add(PRIVATE_CHAT_ITEM);
                items.add(REPORT_ITEM);
                DialogItem[] itemArr = new DialogItem[items.size()];
                items.toArray(itemArr);
                actionDialog = new ListDialog(this, itemArr, itemClickListener, true);
                actionDialog.show();
            }
        }
    }

    @Override
    public void onStartTalk(String userId) {
        // Applies the same reconnect test as the code-1 check.
        if (EnvironmentUtils.NetworkState.isAvailable()) {
            boolean needConnect = chatClient == null;
            if (!needConnect) {
                if (!chatClient.connected()
                        && AccountManager.getInstance().isLoggedIn()) {
                    needConnect = true;
                }
            }
            if (needConnect) {
                connectChatServer(true, currentUserType(), channel);
            }
        }
        // A reconnect started just above runs on a background thread and will not have finished
        // yet, so this toast appears whenever no connected client exists at this moment.
        if (chatClient == null || !chatClient.connected()) {
            ToastUtils.showToast("服务断开，请检查您的网络或退出房间并重新进入房间～");
        }
    }

    @Override
    public void onStopTalk(String userId) {
        // The speaker is removed locally only. Re-enabling voice and the end toast happen in
        // ServerEndVoice.
        removeVoiceSpeaker(userId);
    }

    private PhoneStateListener phoneListener=new PhoneStateListener(){
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing or off-hook stops and pauses forum voice, and idle rejoins the channel.
            if(state == TelephonyManager.CALL_STATE_RINGING
                    || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                forumFragment.stopVoice();
                forumFragment.pauseVoice();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                forumFragment.rejoinChannel();
            }
        };
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child result, whatever its request or result code, marks this activity's result OK
        // with "param_result" true.
        setResult(RESULT_OK, new Intent().putExtra("param_result", true));
    }
}
