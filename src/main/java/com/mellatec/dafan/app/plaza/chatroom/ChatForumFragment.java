/*
 * Runs a chat room screen that combines a scrolling text chat list, a push-to-talk voice button
 * and a transient banner. The host sets the chat client and the listeners, then calls joinChannel,
 * which logs into the voice channel manager off the main thread. The voice listener reports the
 * join result into channelJoined and schedules a retry after any error. A long press starts
 * talking after a chain of gates, and release stops it, while a handler loop caps non-owners at 20
 * seconds per turn. Incoming messages go through addMessage or addMessages into a list capped at
 * 50 that the inner adapter renders with clickable nicknames.
 */
package com.mellatec.dafan.app.plaza.chatroom;

import chat.ChatClient;
import chat.ChatSender;

import account.AccountManager;
import adapter.DataAdapter;
import voice.VoiceChannelManager;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.mellatec.common.emoji.EmoticonManager;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.component.InputDialog;
import com.mellatec.dafan.app.component.LinkSpan;
import com.mellatec.dafan.app.component.TextViewFixTouchConsume;
import com.mellatec.dafan.app.course.classroom.ChatBanMessage;
import com.mellatec.dafan.app.course.classroom.ChatMessage;
import com.mellatec.dafan.app.course.classroom.ChatMessageItem;
import com.mellatec.dafan.app.course.classroom.JoinMessage;
import com.mellatec.dafan.app.course.classroom.PairCallback;
import com.mellatec.dafan.app.course.classroom.SystemMessage;
import com.mellatec.dafan.core.data.ChannelInfo;
import com.mellatec.dafan.core.data.UserInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatForumFragment extends BaseFragment {
    /**
     * Message codes for the handler below; each one is cleared in onDestroy so none fires after
     * the fragment is gone.
     */
    private static final int MSG_HIDE_TOAST             = 1;
    private static final int MSG_CHECK_TALK_TIME        = 2;
    private static final int MSG_RETRY_LOGIN            = 3;
    private static final int MSG_END_VOICE              = 4;
    private static final int SECOND_MS = 1000;

    /**
     * Upper bound on kept messages; trimMessages drops the oldest entries above it.
     */
    private static final int MAX_MESSAGES = 50;

    private InputDialog inputDialog;

    private UserInfo user;
    private ChannelInfo channel;
    /**
     * Set from outside; chatMuted blocks the text input dialog, voiceMuted blocks a long press,
     * and voiceDisabled greys out the voice button.
     */
    private boolean chatMuted;
    private boolean voiceMuted;
    private boolean voiceDisabled;

    /**
     * talkStartTime is stamped when talking starts, and talkDuration holds whole seconds derived
     * from it.
     */
    private long talkStartTime;
    private int talkDuration;

    /**
     * Time of the last accepted talk start, used to ignore a new long press within 2 seconds.
     */
    private long lastTalkTime;

    /**
     * Stamped in onCreate; talking is refused until 10 seconds after it.
     */
    private long joinTime;

    private ChatRoomActivity activity;

    private TextView toastView;

    private ImageView voiceButton;

    private View volumePanel;

    private ImageView volumeIcon;

    private ImageView inputButton;

    private ListView contentList;

    private MessageAdapter adapter;

    private TalkListener talkListener;

    private PairCallback messageListener;

    private ChatClient chatClient;

    private List<ChatMessage> messages = new ArrayList<>();

    /**
     * Written by the voice listener callbacks and checked before a long press may start talking.
     */
    private boolean channelJoined = false;
    private boolean canTalk = true;

    /**
     * Created with the no-argument constructor, so it uses the Looper of the thread that builds
     * the fragment, and every delayed action below runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_TOAST:
                    if (toastView != null) {
                        toastView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                        toastView.setVisibility(View.GONE);
                    }
                    break;
                case MSG_CHECK_TALK_TIME:
                    // The elapsed milliseconds are cast to int and then divided, so 20,500 ms
                    // gives 20 and 19,999 ms gives 19.
                    talkDuration = (int)(System.currentTimeMillis() - talkStartTime) / SECOND_MS;
                    // Owners return here without rescheduling, so their check loop ends after one
                    // pass.
                    if (activity.isOwner(user.getUserId())) {
                        return;
                    }
                    // Below 20 seconds the check is queued again one second later; at 20 or more
                    // the local talk is stopped, peers are told, the loop is cancelled and the
                    // volume panel is hidden.
                    if (talkDuration < 20) {
                        canTalk = true;
                        handler.sendEmptyMessageDelayed(MSG_CHECK_TALK_TIME, SECOND_MS);
                    } else {
                        canTalk = false;
                        VoiceChannelManager.getInstance().stopTalking();
                        ChatSender.notifyStopTalking(chatClient, user.getUserId(), user.getNickName());
                        handler.removeMessages(MSG_CHECK_TALK_TIME);
                        hideVolumePanel();
                        ToastUtils.showToast("连续说话不能超过20秒");
                    }
                    break;
                case MSG_RETRY_LOGIN:
                    // Posted by onError 3 seconds after a failure; it repeats the login and join
                    // sequence of joinChannel on the handler's thread, using the user and channel
                    // stored there.
                    try {
                        if (user != null && channel != null) {
                            LoginInfo loginInfo = new LoginInfo();
                            loginInfo.setUserId(user.getUserId());
                            loginInfo.setNickname(user.getNickName());
                            VoiceChannelManager.getInstance().setLoginInfo(loginInfo);
                            VoiceChannelManager.getInstance().joinChannel(channel.getRoomId());
                            VoiceChannelManager.getInstance().restore();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Posted one second after a release, so peers get a second stop notice after the
                // one sent at once.
                case MSG_END_VOICE:
                    if (chatClient == null || user == null) {
                        return;
                    }
                    ChatSender.notifyStopTalking(chatClient, user.getUserId(), user.getNickName());
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * talking marks a turn in progress between a long press and a release; touching is cleared on
     * release and set again on down, move or click, and a long press is ignored while it is false.
     */
    private boolean talking = false;
    private boolean touching = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed on the teardown thread in onDestroy.
        VoiceChannelManager.getInstance().addListener(voiceListener);
        // The cast makes this fragment usable only inside ChatRoomActivity, whose isOwner decides
        // the owner exemptions below.
        activity = (ChatRoomActivity)getActivity();
        user = AccountManager.getInstance().getUserInfo();
        // Starts the 10-second wait enforced by the long-press handler.
        joinTime = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_forum_layout, null, false);
        toastView = (TextView)view.findViewById(R.id.chat_toast);
        voiceButton = (ImageView)view.findViewById(R.id.chat_action_voice);
        volumePanel = view.findViewById(R.id.volume_panel);
        volumeIcon = (ImageView)view.findViewById(R.id.chat_voice_volume);
        inputButton = (ImageView)view.findViewById(R.id.chat_action_input);
        contentList = (ListView)view.findViewById(R.id.chat_content_list);
        adapter = new MessageAdapter(getActivity());
        contentList.setAdapter(adapter);
        toastView.setVisibility(View.GONE);
        volumePanel.setVisibility(View.GONE);
        // setVoiceDisabled may run before the view exists and then only stores the flag, so the
        // disabled look is applied here once the button is inflated.
        if (voiceDisabled) {
            voiceButton.setEnabled(false);
            voiceButton.setImageResource(R.drawable.icon_voice_disable);
        }
        return view;
    }

    @Override
    protected void onInitData() {

    }

    /**
     * Stores the user and channel so a later retry or rejoinChannel can reuse them, then logs in
     * on a new thread; the outcome arrives through onJoinChannel or onError, and any Throwable in
     * between is only printed.
     */
    public void joinChannel(final UserInfo user, final ChannelInfo channel) {
        this.user = user;
        this.channel = channel;
        new Thread() {
            @Override
            public void run() {
                try {
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setUserId(user.getUserId());
                    loginInfo.setNickname(user.getNickName());
                    VoiceChannelManager.getInstance().setLoginInfo(loginInfo);
                    VoiceChannelManager.getInstance().joinChannel(channel.getRoomId());
                    VoiceChannelManager.getInstance().restore();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Stops local talking and resets the panel and button; it is also called from onDestroy, which
     * is why the button is null-checked.
     */
    public void stopVoice() {
        VoiceChannelManager.getInstance().stopTalking();
        hideVolumePanel();
        if (voiceButton != null) {
            voiceButton.setImageResource(R.drawable.icon_voice_normal);
        }
    }

    /**
     * Leaves through exit on the manager; rejoinChannel is the matching way back in and does
     * nothing until joinChannel has stored a channel.
     */
    public void pauseVoice() {
        VoiceChannelManager.getInstance().exit();
    }

    public void rejoinChannel() {
        if (channel != null) {
            VoiceChannelManager.getInstance().joinChannel(channel.getRoomId());
        }
    }

    public void setChatMuted(boolean mute) {
        this.chatMuted = mute;
    }

    /**
     * The owner can never be voice muted, but that exemption only applies once onCreate has set
     * activity and user; before that the value is stored as given.
     */
    public void setVoiceMuted(boolean mute) {
         if (activity != null && user != null && activity.isOwner(user.getUserId())) {
             mute = false;
        }
        this.voiceMuted = mute;
    }

    /**
     * Same owner exemption as setVoiceMuted; the button is only updated when the view exists,
     * otherwise onCreateView applies the stored flag.
     */
    public void setVoiceDisabled(boolean disabled) {
        if (activity != null && user != null && activity.isOwner(user.getUserId())) {
            disabled = false;
        }
        this.voiceDisabled = disabled;
        if (voiceButton != null) {
            voiceButton.setEnabled(!disabled);
            voiceButton.setImageResource(disabled ? R.drawable.icon_voice_disable : R.drawable.icon_voice_normal);
        }
        //如果禁言，主动停止说话并停止计时时长
        if (disabled) {
            VoiceChannelManager.getInstance().stopTalking();
            handler.removeMessages(MSG_CHECK_TALK_TIME);
            if (volumePanel != null) {
                hideVolumePanel();
            }
        }
    }

    public void setMessageListener(PairCallback l) {
        this.messageListener = l;
    }

    public void setChatClient(ChatClient client) {
        this.chatClient = client;
    }

    public void setTalkListener(TalkListener l) {
        this.talkListener = l;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every send path first passes the account check; when it fails nothing else
                // happens.
                if (!AccountManager.getInstance().accept(getActivity())) {
                    return;
                }

                if (chatMuted) {
                    ToastUtils.showToast("您已被管理员禁言，请稍后再发言或联系管理员申诉");
                    return;
                }
                inputDialog = new InputDialog(getActivity(), new InputDialog.InputSendListener() {
                    @Override
                    public void onSend(String text) {
                        inputDialog.dismiss();
                        if (chatClient != null) {
                            UserInfo userInfo = AccountManager.getInstance().getUserInfo();
                            ChatSender.sendText(chatClient, text, userInfo.getNickName(), userInfo.getUserId(), userInfo.getAvatar());
                        }
                    }
                });
                inputDialog.show();
            }
        });

        // A plain tap only re-arms touching so the next long press is accepted.
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touching = true;
            }
        });
        // The gates run in order: re-armed touch, voice mute, account check, channel joined, 10
        // seconds since onCreate, 2 seconds since the last start. Each refusal still returns true
        // so the long press counts as handled.
        voiceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!touching) {
                    return true;
                }

                if (voiceMuted) {
                    ToastUtils.showToast("您已被管理员禁言，请稍后再发言或联系管理员申诉");
                    return true;
                }

                if (!AccountManager.getInstance().accept(getActivity())) {
                    return true;
                }

                if (!channelJoined) {
                    ToastUtils.showToast("语音服务连接中，请稍后再试...");
                    return true;
                }

                if (System.currentTimeMillis() - joinTime < 10 * SECOND_MS) {
                    ToastUtils.showToast("10秒后才能说话");
                    return true;
                }

                // No toast on this gate; for example a start at 5,000 ms blocks further starts
                // until 7,000 ms.
                if (System.currentTimeMillis() - lastTalkTime < 2 * SECOND_MS) {
                    return true;
                }
                //防止之前计时方法没有清除
                if (handler.hasMessages(MSG_END_VOICE)) {
                    // Drops a delayed stop notice left from the previous release so it cannot
                    // reach peers after this new start.
                    handler.removeMessages(MSG_END_VOICE);
                }
                lastTalkTime = System.currentTimeMillis();
                talking = true;
                voiceButton.setImageResource(R.drawable.icon_voice_pressed);

                LogUtils.debug("ChatForum", "startTalking");

                // Local talking starts before peers are notified and before the panel animation
                // begins.
                VoiceChannelManager.getInstance().startTalking();
                ChatSender.notifyStartTalking(chatClient, user.getUserId(), user.getNickName());
                showVolumePanel();

                // For non-owners the first check runs at once and then repeats every second until
                // release or the 20-second limit.
                talkStartTime = System.currentTimeMillis();
                if (!activity.isOwner(user.getUserId())) {
                    handler.sendEmptyMessage(MSG_CHECK_TALK_TIME);
                }
                return true;
            }
        });

        // Down and move return false so the view can still detect the long press; release, cancel
        // and outside return true, consuming the event so the view's own click handling does not
        // see it.
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        touching = false;
                        LogUtils.debug("ChatForum", "stopTalking");
                        VoiceChannelManager.getInstance().stopTalking();
                        // Every release re-enables the voice button and clears voiceDisabled, even
                        // when no turn was in progress.
                        setVoiceDisabled(false);
                        // The rest only runs for a turn that the long press actually started, so a
                        // short tap does not send stop notices.
                        if (talking) {
                            LogUtils.debug("ChatForum", "endvoice");
                            if (handler.hasMessages(MSG_END_VOICE)) {
                                handler.removeMessages(MSG_END_VOICE);
                            }
                            // The delayed second stop notice replaces any pending one, so only one
                            // is queued at a time.
                            handler.sendEmptyMessageDelayed(MSG_END_VOICE, SECOND_MS);
                            ChatSender.notifyStopTalking(chatClient, user.getUserId(), user.getNickName());
                            hideVolumePanel();
                            voiceButton.setImageResource(R.drawable.icon_voice_normal);
                            // Records the final whole-second length of the turn before the check
                            // loop is cancelled.
                            talkDuration = (int) (System.currentTimeMillis() - talkStartTime) / SECOND_MS;
                            handler.removeMessages(MSG_CHECK_TALK_TIME);
                            talking = false;
                        }
                        return true;
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        touching = true;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Loads the animated level drawable and starts it; it assumes the view has been created.
     */
    private void showVolumePanel() {
        volumePanel.setVisibility(View.VISIBLE);
        AnimationDrawable animDrawable = (AnimationDrawable)getResources().getDrawable(R.drawable.icon_volume);
        volumeIcon.setImageDrawable(animDrawable);
        animDrawable.start();
    }

    /**
     * Resets the icon to the static first frame and hides the panel; the null checks let the
     * handler and setVoiceDisabled call it before the view exists.
     */
    private void hideVolumePanel() {
        if (volumeIcon != null) {
            volumeIcon.setImageResource(R.drawable.icon_volume_1);
        }
        if (volumePanel != null) {
            volumePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows fullText in the banner with the first occurrence of highlightText coloured. It fades
     * in only if it is hidden, and each call restarts a 12-second timer, so repeated calls keep it
     * on screen until 12 seconds after the last one.
     */
    public void showToast(String fullText, String highlightText) {
        if (getActivity() == null || toastView == null) {
            return;
        }
        if (TextUtils.isEmpty(highlightText)) {
            toastView.setText(fullText);
        } else {
            SpannableString spannableString = new SpannableString(fullText);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFFDA444F);
            int start = fullText.indexOf(highlightText);
            int end = start + highlightText.length();
            spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            toastView.setText(spannableString);
        }
        if (toastView.getVisibility() != View.VISIBLE) {
            toastView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            toastView.setVisibility(View.VISIBLE);
        }
        if (handler.hasMessages(MSG_HIDE_TOAST)) {
            handler.removeMessages(MSG_HIDE_TOAST);
        }
        handler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, SECOND_MS * 12);
    }

    /**
     * A null message still trims, refreshes and scrolls. The adapter receives the same list
     * object, and the scroll is posted to run 200 ms later.
     */
    public void addMessage(ChatMessage message) {
        if (message != null) {
            synchronized (messages) {
                messages.add(message);
            }
        }
        trimMessages();
        if (adapter != null) {
            adapter.setItems(messages);
        }
        if (contentList != null) {
            contentList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToBottom();
                }
            }, 200L);
        }
    }

    /**
     * Same flow as addMessage for a batch; a null or empty list still refreshes and scrolls.
     */
    public void addMessages(List<ChatMessage> list) {
        if (list != null && list.size()> 0) {
            synchronized (messages) {
                messages.addAll(list);
            }
        }
        trimMessages();
        if (adapter != null) {
            adapter.setItems(messages);
        }
        if (contentList != null) {
            contentList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToBottom();
                }
            }, 200L);
        }
    }

    /**
     * Removes entries from the front, so the oldest go first; with 53 messages overSize is 3, the
     * first three are removed and 50 remain. The size is read before the lock is taken.
     */
    private void trimMessages() {
        if (messages.size() > MAX_MESSAGES) {
            synchronized (messages) {
                // 数据量溢出则移除溢出部分数据
                Iterator<ChatMessage> iterator = messages.iterator();
                int overSize = messages.size() - MAX_MESSAGES;
                int trimNum = 0;
                while (iterator.next() != null) {
                    if (trimNum >= overSize) {
                        break;
                    }
                    ++trimNum;
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The list is only cleared when the adapter exists, and the adapter is then given the emptied
     * list.
     */
    public void clearMessages() {
        if (messages != null && adapter != null) {
            synchronized (messages) {
                messages.clear();
            }
            adapter.setItems(messages);
        }
    }

    /**
     * Scrolls to the last item only when the adapter holds at least two items.
     */
    public void scrollToBottom() {
        if (contentList != null && adapter != null && adapter.getCount() > 1) {
            contentList.smoothScrollToPosition(adapter.getCount() - 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on contentList being set, which holds once onCreateView has run.
        contentList.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToBottom();
            }
        }, 200L);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopVoice();
        // Pending handler work is cleared so no banner, talk check, retry or stop notice runs
        // after destruction.
        handler.removeMessages(MSG_HIDE_TOAST);
        handler.removeMessages(MSG_CHECK_TALK_TIME);
        handler.removeMessages(MSG_RETRY_LOGIN);
        handler.removeMessages(MSG_END_VOICE);
        // Manager teardown runs on a separate thread, and any Throwable it raises is only printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    VoiceChannelManager.getInstance().removeListener(voiceListener);
                    VoiceChannelManager.getInstance().removeAllListeners();
                    VoiceChannelManager.getInstance().exit();
                    VoiceChannelManager.getInstance().exitChannel();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Bridges the voice manager's callbacks into this fragment: join, exit and exit-channel
     * results update channelJoined, talk start and stop are forwarded to talkListener, and errors
     * schedule a login retry. The other callbacks only log or do nothing.
     */
    private VoiChannelAPIListener voiceListener = new VoiChannelAPIListener() {
        @Override
        public void onGetUserNickname(Map<String, String> maps) {
            for (String key : maps.keySet()) {
                LogUtils.debug("dev_user", "onGetUserNickname:" + key + ":" + maps.get(key));
            }
        }

        @Override
        public void onExitChannel(boolean b) {
            LogUtils.debug("dev_user", "onExitChannel:" + b);
            // A true result means the channel was left, so channelJoined becomes false, and the
            // reverse.
            channelJoined = !b;
        }

        @Override
        public void onJoinChannel(boolean b) {
            channelJoined = b;
            // A join result, whether success or failure, cancels any pending retry.
            handler.removeMessages(MSG_RETRY_LOGIN);
        }

        @Override
        public void onChannelRemoved() {

        }

        @Override
        public void onRemoveChannelMember(String userId) {

        }

        @Override
        public void onGetChannelMember(String userIds) {
            LogUtils.debug("dev_user", "onGetChannelMember:" + userIds);
        }

        @Override
        public void onExit(boolean b) {
            channelJoined = false;
        }

        @Override
        public void onSilencedStateChanged(boolean b, String s) {

        }

        @Override
        public void onMuteStateChanged(boolean b) {

        }

        @Override
        public void onStartTalking(String userId) {
            LogUtils.debug("dev_user", "onStartTalking:" + userId);
            if (talkListener != null) {
                talkListener.onStartTalk(userId);
            }
        }

        @Override
        public void onStopTalking(String userId) {
            LogUtils.debug("dev_user", "stoptalking:" + userId);
            if (talkListener != null) {
                talkListener.onStopTalk(userId);
            }
        }

        @Override
        public void notifyChannelMemberTypes(Map<String, MemberType> channelMemberTypes) {

        }

        @Override
        public void notifyChannelTalkMode(TalkMode talkMode) {

        }

        // Each error cancels a queued retry and queues a new one 3 seconds later, so a burst of
        // errors leads to a single retry 3 seconds after the last one.
        @Override
        public void onError(ErrorType errorType) {
            LogUtils.debug("dev_user", "voice error:" + errorType.toString());
            if (handler.hasMessages(MSG_RETRY_LOGIN)) {
                handler.removeMessages(MSG_RETRY_LOGIN);
            }
            handler.sendEmptyMessageDelayed(MSG_RETRY_LOGIN, 3000);
        }
    };

    /**
     * Renders each message as one text line, with the sender's nickname as a link span that
     * reports the user id and nickname to messageListener. Only ChatMessageItem entries with a
     * non-empty avatar show an avatar, which also reports the same pair when tapped.
     */
    class MessageAdapter extends DataAdapter<ChatMessage> {

        public MessageAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
            // The view holder is stored as the tag so bindItemView can reuse the looked-up child
            // views on recycled rows.
            View view = inflater.inflate(R.layout.class_chat_item_layout, null, false);
            view.setTag(new MessageViewHolder(view));
            return view;
        }

        @Override
        protected void bindItemView(View view, final ChatMessage data, int position, ViewGroup parent) {
            final MessageViewHolder holder = (MessageViewHolder)view.getTag();
            // In every branch the link starts at the first occurrence of the nickname in the
            // display text, or at 0 when it is absent; for example nickname "Ann" in "Ann: hi"
            // covers 0 to 3.
            String contentText = data.getDisplayText().toString();
            SpannableString spannableString = new SpannableString(contentText);
            if (data instanceof ChatMessageItem) {
                int childStart = contentText.indexOf(((ChatMessageItem)data).getNickName());
                if (childStart < 0) {
                    childStart = 0;
                }
                int childEnd = childStart + ((ChatMessageItem)data).getNickName().length();
                spannableString.setSpan(new LinkSpan(((ChatMessageItem)data).getUserId(), ((ChatMessageItem)data).getNickName(), new LinkSpan.OnLinkClickListener() {
                    @Override
                    public void onLinkClick(String userId, String nickName) {
                        if (messageListener != null) {
                            messageListener.onResult(userId, nickName);
                        }
                    }
                }), childStart, childEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (TextUtils.isEmpty(((ChatMessageItem)data).getAvatar())) {
                    holder.avatarView.setVisibility(View.GONE);
                } else {
                    holder.avatarView.setVisibility(View.VISIBLE);
                    // The avatar is loaded at 30 dp square with a default placeholder image.
                    final int avatarSize = DisplayUtils.dpToPx(30);
                    ImageLoader.displayImage(holder.avatarView, ((ChatMessageItem)data).getAvatar(), avatarSize, avatarSize, R.drawable.icon_setting_avatar_default);
                    holder.avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (messageListener != null) {
                                messageListener.onResult(((ChatMessageItem)data).getUserId(), ((ChatMessageItem)data).getNickName());
                            }
                        }
                    });
                }
            } else if (data instanceof SystemMessage) {
                int childStart = contentText.indexOf(((SystemMessage)data).getNickName());
                if (childStart < 0) {
                    childStart = 0;
                }
                int childEnd = childStart + ((SystemMessage)data).getNickName().length();
                spannableString.setSpan(new LinkSpan(((SystemMessage)data).getUserId(), ((SystemMessage)data).getNickName(), new LinkSpan.OnLinkClickListener() {
                    @Override
                    public void onLinkClick(String userId, String nickName) {
                        if (messageListener != null) {
                            messageListener.onResult(userId, nickName);
                        }
                    }
                }), childStart, childEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.avatarView.setVisibility(View.GONE);
            } else if (data instanceof ChatBanMessage) {
                int childStart = contentText.indexOf(((ChatBanMessage)data).getNickName());
                if (childStart < 0) {
                    childStart = 0;
                }
                int childEnd = childStart + ((ChatBanMessage)data).getNickName().length();
                spannableString.setSpan(new LinkSpan(((ChatBanMessage)data).getUserId(), ((ChatBanMessage)data).getNickName(), new LinkSpan.OnLinkClickListener() {
                    @Override
                    public void onLinkClick(String userId, String nickName) {
                        if (messageListener != null) {
                            messageListener.onResult(userId, nickName);
                        }
                    }
                }), childStart, childEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.avatarView.setVisibility(View.GONE);
            } else if (data instanceof JoinMessage) {
                int childStart = contentText.indexOf(((JoinMessage)data).getNickName());
                if (childStart < 0) {
                    childStart = 0;
                }
                int childEnd = childStart + ((JoinMessage)data).getNickName().length();
                spannableString.setSpan(new LinkSpan(((JoinMessage)data).getUserId(), ((JoinMessage)data).getNickName(), new LinkSpan.OnLinkClickListener() {
                    @Override
                    public void onLinkClick(String userId, String nickName) {
                        if (messageListener != null) {
                            messageListener.onResult(userId, nickName);
                        }
                    }
                }), childStart, childEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.avatarView.setVisibility(View.GONE);
            }
            // Emoticons are applied to the already spanned text, and the link movement method
            // makes the nickname spans respond to taps.
            holder.contentView.setText(EmoticonManager.getInstance().toSpannable(getContext(), spannableString));
            holder.contentView.setMovementMethod(TextViewFixTouchConsume.ClickableLinkMovement.getInstance());
        }
    }

    /**
     * Holds the avatar and content views of one row, looked up once when the row is created.
     */
    class MessageViewHolder {
        private ImageView avatarView;
        private TextView contentView;

        public MessageViewHolder(View itemView) {
            avatarView = (ImageView)itemView.findViewById(R.id.class_chat_avatar);
            contentView = (TextView)itemView.findViewById(R.id.class_chat_content);
        }
    }

    /**
     * Receives the user id from the voice manager's talk start and stop callbacks, both for this
     * user and for others.
     */
    public interface TalkListener {
        void onStartTalk(String userId);
        void onStopTalk(String userId);
    }
}
