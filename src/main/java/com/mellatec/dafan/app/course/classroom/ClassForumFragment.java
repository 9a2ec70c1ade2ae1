/*
 * Shows a classroom's text chat and push-to-talk voice controls inside a ClassRoomActivity.
 * onCreate registers voiceListener with the VoiceChannelManager singleton. The host then calls
 * setRoomInfo, which fixes the user and room, chooses which controls show, and joins the voice
 * channel on a background thread. Chat messages arrive through addMessage or addMessages, are kept
 * in a list capped at MAX_MESSAGES, and are drawn by ChatAdapter with tappable nicknames that
 * report to linkListener. A Handler drives the delayed work (hiding the toast banner, retrying a
 * voice join after errors, sending a stop-talking notice), and role checks use the activity's
 * isTeacher and isMember on the current user's id.
 */
package com.mellatec.dafan.app.course.classroom;

import android.support.annotation.Nullable;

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
import com.mellatec.dafan.app.plaza.chatroom.ChatForumFragment;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.ClassAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.ClassRoomInfoResult;
import com.mellatec.dafan.core.data.UserInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 课堂内容播
 */
public class ClassForumFragment extends BaseFragment {

    /**
     * Message codes for handler. Each is posted with sendEmptyMessageDelayed and cancelled with
     * removeMessages, so at most one of each kind waits at a time.
     */
    private static final int MSG_HIDE_TOAST = 1;
    private static final int MSG_JOIN_RETRY = 2;
    private static final int MSG_STOP_SPEAK = 4;

    /**
     * Upper bound on stored messages. trimMessages removes from the front beyond this, so with 53
     * stored only the newest 50 stay.
     */
    private static final int MAX_MESSAGES = 50;

    private ListView messageList;

    private TextView toastView;

    private TextView controlMicButton;

    private ImageView voiceButton;

    private ImageView inputButton;

    private ImageView rateButton;

    private View volumePanel;

    private ImageView volumeIcon;

    /**
     * Set by the cast in onCreate. Every role check and button rule reads isTeacher or isMember
     * from it.
     */
    private ClassRoomActivity activity;

    private ClassRoomInfoResult.ClassRoomInfo classRoomInfo;

    private UserInfo currentUser;

    private ChatClient roomChannel;

    private ChatAdapter adapter;

    /**
     * Backing list for the adapter. Writes lock on the list itself, and adapter.setItems is always
     * handed this same list object.
     */
    private List<ChatMessage> messages = new ArrayList<ChatMessage>();

    /**
     * Blocks opening the text input dialog. setTextMuted forces it to true for users who are
     * neither teacher nor member.
     */
    private boolean textMuted;

    /**
     * Blocks starting a talk on long press. setVoiceMuted keeps it false for the teacher and true
     * for visitors.
     */
    private boolean voiceMuted;

    /**
     * Mirrors the enabled state of voiceButton. onCreateView applies it if it was set before the
     * views existed.
     */
    private boolean voiceDisabled;

    /**
     * Read only by the rate button, where 0 refuses rating. It comes from setRoomInfo or
     * setCourseStatus.
     */
    private int courseStatus;

    private RateDialog ratingDialog;

    private InputDialog inputDialog;

    /**
     * Rating shown preselected when the rate dialog opens. It is updated as soon as a rate is
     * picked, before the server replies.
     */
    private int lessonRate;

    /**
     * Start time of the last talk, used to ignore long presses that come within 2 seconds of it.
     */
    private long lastSpeakTime;

    private PairCallback linkListener;

    private ChatForumFragment.TalkListener talkListener;

    /**
     * Set in onCreate. Long presses in the first 10 seconds after this are refused with a toast.
     */
    private long enterTime;

    /**
     * Written only by voiceListener's join and exit events. The long press refuses to talk while
     * it is false.
     */
    private boolean channelJoined = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so all
     * three messages run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_TOAST:
                    if (null != toastView) {
                        // Fades out, then sets the view GONE so it stops taking space. showToast
                        // fades it back in.
                        toastView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                        toastView.setVisibility(View.GONE);
                    }
                    break;
                case MSG_JOIN_RETRY:
                    try {
                        // Repeats the join steps of setRoomInfo, but on the handler's thread.
                        // Without user and room nothing happens, and exceptions are only printed;
                        // another retry comes only from a later onError.
                        if (null != currentUser && null != classRoomInfo) {
                            LoginInfo loginInfo = new LoginInfo();
                            loginInfo.setUserId(currentUser.getUserId());
                            loginInfo.setNickname(currentUser.getNickName());
                            VoiceChannelManager.getInstance().setLoginInfo(loginInfo);
                            VoiceChannelManager.getInstance().joinChannel(classRoomInfo.getRoomId());

                            // restore is called after joinChannel here, in the same order as in
                            // setRoomInfo.
                            VoiceChannelManager.getInstance().restore();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_STOP_SPEAK:
                    if (null != roomChannel && null != currentUser) {
                        // Delayed copy of the stop-talking notice, queued one second after a touch
                        // release ends a talk.
                        ChatSender.notifyStopTalking(roomChannel, currentUser.getUserId(), currentUser.getNickName());
                    }
                    break;
            }
        }
    };

    /**
     * True from a started talk until the touch release that ends it. That release is the only path
     * that sends the stop notices.
     */
    private boolean speaking = false;

    /**
     * A long press acts only while this is true. Any up, cancel or outside touch clears it, and a
     * down or move sets it again.
     */
    private boolean touchActive = true;

    /**
     * The host must be a ClassRoomActivity, or the cast fails. The listener registered here is
     * removed in onDestroy(), and enterTime starts the 10-second wait before talking.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lifecycle setup in a fixed order. The listener is registered before any join, so join
        // and error events from setRoomInfo reach voiceListener.
        super.onCreate(savedInstanceState);

        VoiceChannelManager.getInstance().addListener(voiceListener);

        activity = (ClassRoomActivity) getActivity();
        currentUser = AccountManager.getInstance().getUserInfo();

        enterTime = System.currentTimeMillis();
    }

    /**
     * Needs the views from onCreateView and the activity from onCreate, since it sets button
     * visibility directly. It replaces the user read in onCreate with the one passed in.
     */
    public void setRoomInfo(final UserInfo userInfo, final ClassRoomInfoResult.ClassRoomInfo roomInfo) {
        currentUser = userInfo;
        classRoomInfo = roomInfo;
        courseStatus = classRoomInfo.getCourseStatus();
        lessonRate = classRoomInfo.getLessonRate();

        updateControlVisibility();

        // Overrides the mic choice made by updateControlVisibility. A teacher sees the start-class
        // control only while the course status is not 1. With status 1 the control is hidden, and
        // members and visitors never see it.
        controlMicButton.setVisibility(activity.isTeacher(currentUser.getUserId()) &&
                (classRoomInfo.getCourseStatus() != 1) ? View.VISIBLE : View.GONE);

        // Joining runs off the calling thread. Any Throwable is printed and dropped, and recovery
        // relies on voiceListener.onError queuing MSG_JOIN_RETRY.
        new Thread() {
            @Override
            public void run() {
                try {
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setUserId(userInfo.getUserId());
                    loginInfo.setNickname(userInfo.getNickName());
                    VoiceChannelManager.getInstance().setLoginInfo(loginInfo);
                    VoiceChannelManager.getInstance().joinChannel(roomInfo.getRoomId());

                    VoiceChannelManager.getInstance().restore();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Only the rate button reads this field. The start-class button checks classRoomInfo instead.
     */
    public void setCourseStatus(int status) {
        courseStatus = status;
    }

    /**
     * Three roles. The teacher gets the mic control, a member gets the rate button, and anyone
     * else gets neither and has the voice icon reset to normal.
     */
    public void updateControlVisibility() {
        if (activity.isTeacher(currentUser.getUserId())) {
            controlMicButton.setVisibility(View.VISIBLE);
            rateButton.setVisibility(View.GONE);
        } else if (activity.isMember(currentUser.getUserId())) {
            controlMicButton.setVisibility(View.GONE);
            rateButton.setVisibility(View.VISIBLE);
        } else {
            controlMicButton.setVisibility(View.GONE);
            rateButton.setVisibility(View.GONE);
            voiceButton.setImageResource(R.drawable.icon_voice_normal);
        }
    }

    /**
     * Teachers and members keep the value passed in. Anyone else is always text-muted, whatever
     * the caller asks.
     */
    public void setTextMuted(boolean muted) {
        if (!(activity.isTeacher(currentUser.getUserId()) || activity.isMember(currentUser.getUserId()))) {
            muted = true;
        }
        this.textMuted = muted;
    }

    /**
     * The teacher is never voice-muted and a visitor always is. Only a member takes the value
     * passed in.
     */
    public void setVoiceMuted(boolean muted) {
        if (activity.isTeacher(currentUser.getUserId())) {
            muted = false;
        } else if (!(activity.isTeacher(currentUser.getUserId()) || activity.isMember(currentUser.getUserId()))) {
            muted = true;
        }
        this.voiceMuted = muted;
    }

    /**
     * Only a member can end up disabled, because both the teacher and visitors are forced to
     * false. For example, setVoiceDisabled(true) on a teacher re-enables the button.
     */
    public void setVoiceDisabled(boolean disabled) {
        if (activity.isTeacher(currentUser.getUserId())) {
            disabled = false;
        } else if (!(activity.isTeacher(currentUser.getUserId()) || activity.isMember(currentUser.getUserId()))) {
            disabled = false;
        }
        this.voiceDisabled = disabled;

        // Views may not exist yet. In that case onCreateView applies the stored flag when they are
        // built.
        if (null != voiceButton) {
            voiceButton.setEnabled(!voiceDisabled);

            voiceButton.setImageResource(disabled ? R.drawable.icon_voice_disable : R.drawable.icon_voice_normal);
        }

        // Disabling also ends any talk in progress and hides the volume panel. Re-enabling leaves
        // talk state alone.
        if (disabled) {
            //stop voice
            VoiceChannelManager.getInstance().stopTalking();
            if (null != volumePanel) {
                hideVolumeAnimation();
            }
        }
    }

    public void setRoomChannel(ChatClient channel) {
        this.roomChannel = channel;
    }

    public void setLinkListener(PairCallback listener) {
        this.linkListener = listener;
    }

    public void setTalkListener(ChatForumFragment.TalkListener listener) {
        this.talkListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, and the view is returned to the fragment, which attaches it.
        View rootView = inflater.inflate(R.layout.class_forum_layout, null, false);

        messageList = (ListView) rootView.findViewById(R.id.class_content_list);
        toastView = (TextView) rootView.findViewById(R.id.class_toast);
        voiceButton = (ImageView) rootView.findViewById(R.id.class_action_voice);
        inputButton = (ImageView) rootView.findViewById(R.id.class_action_input);
        rateButton = (ImageView) rootView.findViewById(R.id.class_action_rate);
        controlMicButton = (TextView) rootView.findViewById(R.id.class_action_control_mic);
        volumePanel = rootView.findViewById(R.id.volume_panel);
        volumeIcon = (ImageView) rootView.findViewById(R.id.class_voice_volume);
        // The panel, toast and role buttons start hidden. setRoomInfo and updateControlVisibility
        // reveal controls once the role is known.
        volumePanel.setVisibility(View.GONE);
        toastView.setVisibility(View.GONE);
        rateButton.setVisibility(View.GONE);

        controlMicButton.setVisibility(View.GONE);

        adapter = new ChatAdapter(getActivity());
        messageList.setAdapter(adapter);
        // Applies a setVoiceDisabled(true) that came before this view existed, because that call
        // skipped the view update.
        if (voiceDisabled) {
            voiceButton.setEnabled(false);
            voiceButton.setImageResource(R.drawable.icon_voice_disable);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A course status of 0 refuses rating with a toast. Any other status opens the
                // dialog.
                if (courseStatus == 0) {
                    //课程已经结束
                    ToastUtils.showToast("课堂已经结束了，不能给老师评分");
                } else {
                    ratingDialog = new RateDialog(getActivity(), new RateDialog.OnRateSelectedListener() {
                        @Override
                        public void onRateSelected(final int rate) {
                            // Stored before the request finishes, so reopening the dialog shows
                            // this rate even if the server rejects it.
                            lessonRate = rate;

                            ClassAPI.rate(classRoomInfo.getId(), classRoomInfo.getLessonId(),
                                    rate, new BaseAPI.APIRequestListener() {
                                        @Override
                                        public void onAPIRequestSuccess(Object baseData) {
                                            showSuccess((BaseData) baseData);
                                        }

                                        @Override
                                        public void onAPIRequestFail(Object baseData, String errMsg) {
                                            showFailure((BaseData) baseData, errMsg);
                                        }

                                        public void showSuccess(BaseData baseData) {
                                            ToastUtils.showToast("评价成功");
                                        }

                                        public void showFailure(BaseData baseData, String errMsg) {
                                            // On failure the toast shows the message carried in
                                            // the response data, not errMsg.
                                            ToastUtils.showToast(baseData.getMessage());
                                        }
                                    });
                        }
                    });

                    ratingDialog.setRating(lessonRate);

                    ratingDialog.show();
                }
            }
        });

        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order. Visitors are refused first, then text-muted users, and only
                // after both pass is a new dialog created.
                if (!(activity.isTeacher(currentUser.getUserId()) || activity.isMember(currentUser.getUserId()))) {
                    ToastUtils.showToast("矮油，偷师弟子不能说话哦~");
                } else if (textMuted) {
                    ToastUtils.showToast("您已被管理员禁言，请稍后再发言或联系管理员申诉");
                } else {
                    inputDialog = new InputDialog(getActivity(), new InputDialog.InputSendListener() {
                        @Override
                        public void onSend(String content) {
                            // The dialog closes even when nothing can be sent. Without a
                            // roomChannel the text is dropped, and the sender fields are read from
                            // AccountManager at send time rather than from currentUser.
                            inputDialog.dismiss();
                            if (roomChannel != null) {
                                UserInfo userInfo = AccountManager.getInstance().getUserInfo();
                                ChatSender.sendText(roomChannel, content, userInfo.getNickName(), userInfo.getUserId(), userInfo.getAvatar());
                            }
                        }
                    });

                    inputDialog.show();
                }
            }
        });

        controlMicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // This check reads the status from classRoomInfo, not the courseStatus field, so
                // setCourseStatus has no effect on it. On success the control hides itself, and a
                // failure shows the error message.
                if (classRoomInfo.getCourseStatus() == 0) {
                    ToastUtils.showToast("当前还不是上课时间");
                } else {
                    // Asks the server to start the class. On success handleStarted hides this
                    // control.
                    ClassAPI.toggleClass(classRoomInfo.getId(), true, new BaseAPI.APIRequestListener() {
                        @Override
                        public void onAPIRequestSuccess(Object baseData) {
                            handleStarted((BaseData) baseData);
                        }

                        @Override
                        public void onAPIRequestFail(Object baseData, String errMsg) {
                            handleStartFailure((BaseData) baseData, errMsg);
                        }

                        public void handleStarted(BaseData data) {
                            ToastUtils.showToast("已经开始上课");
                            controlMicButton.setVisibility(View.GONE);
                        }

                        public void handleStartFailure(BaseData data, final String msg) {
                            ToastUtils.showToast(msg);
                        }
                    });
                }
            }
        });

        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain click also re-arms touchActive, the same as a touch down.
                touchActive = true;
            }
        });

        voiceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Talk gates run in order: role, voice mute, channel joined, 10 seconds since
                // enterTime, then 2 seconds since the last talk. For example, a long press 1.5 s
                // after a talk began hits the last gate and does nothing, with no toast.
                if (touchActive) {
                    if (!(activity.isTeacher(currentUser.getUserId()) || activity.isMember(currentUser.getUserId()))) {
                        ToastUtils.showToast("矮油，偷师弟子不能说话哦~");
                    } else if (voiceMuted) {
                        ToastUtils.showToast("您已被管理员禁言，请稍后再发言或联系管理员申诉");
                    } else if (!channelJoined) {
                        ToastUtils.showToast("语音服务连接中，请稍后再试...");
                    } else if (System.currentTimeMillis() - enterTime < 10 * 1000) {
                        ToastUtils.showToast("10秒后才能说话");
                    } else if ((System.currentTimeMillis() - lastSpeakTime) < 2 * 1000) {
                        //不能说话
                    } else {
                        // Cancels a stop notice queued by the previous release, so the delayed
                        // stop does not land after this new talk has started.
                        if (handler.hasMessages(MSG_STOP_SPEAK)) {
                            handler.removeMessages(MSG_STOP_SPEAK);
                        }

                        // Recorded before talking starts, so the 2-second gap counts from the
                        // start of this talk.
                        lastSpeakTime = System.currentTimeMillis();

                        speaking = true;

                        voiceButton.setImageResource(R.drawable.icon_voice_pressed);

                        VoiceChannelManager.getInstance().startTalking();

                        ChatSender.notifyStartTalking(roomChannel, currentUser.getUserId(), currentUser.getNickName());

                        showVolumeAnimation();
                    }
                }
                // Always true, which consumes the long press so no click follows it.
                return true;
            }
        });

        // Down and move return false so the view still detects long presses. Up, cancel and
        // outside return true.
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                int action = event.getAction();
                LogUtils.debug("forumdebug", "action:" + action);
                switch (action) {

                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        touchActive = true;
                        ret = false;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        touchActive = false;
                        LogUtils.debug("forumdebug", "action:==isSpeaking:" + speaking);

                        // Stops talking on every release, even if no talk started.
                        // setVoiceDisabled(false) then runs that method's role rules, re-enabling
                        // the button and restoring its normal icon.
                        VoiceChannelManager.getInstance().stopTalking();
                        setVoiceDisabled(false);
                        if (speaking) {
                            if (handler.hasMessages(MSG_STOP_SPEAK)) {
                                handler.removeMessages(MSG_STOP_SPEAK);
                            }
                            // The stop notice goes out right away and again one second later
                            // through MSG_STOP_SPEAK. A new long press within that second removes
                            // the queued one.
                            handler.sendEmptyMessageDelayed(MSG_STOP_SPEAK, 1000);

                            ChatSender.notifyStopTalking(roomChannel, currentUser.getUserId(), currentUser.getNickName());

                            hideVolumeAnimation();
                            voiceButton.setImageResource(R.drawable.icon_voice_normal);

                            // Cleared last, so a release without a started talk skips the notices.
                            speaking = false;
                        }

                        ret = true;
                        break;
                    default:
                        ret = false;
                        break;
                }

                return ret;
            }
        });
    }

    /**
     * Reached only from the long press, after the views exist. It loads the animated drawable each
     * time and starts it on volumeIcon.
     */
    private void showVolumeAnimation() {
        volumePanel.setVisibility(View.VISIBLE);

        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.icon_volume);

        volumeIcon.setImageDrawable(animationDrawable);

        animationDrawable.start();
    }

    /**
     * Used by onDestroy and the host. voiceButton is checked for null because this can run before
     * or after the views exist.
     */
    public void stopVoice() {
        VoiceChannelManager.getInstance().stopTalking();
        hideVolumeAnimation();
        if (null != voiceButton) {
            voiceButton.setImageResource(R.drawable.icon_voice_normal);
        }
    }

    /**
     * Leaves the voice channel but keeps voiceListener registered. rejoinChannel can then join
     * again.
     */
    public void releaseVoice() {
        VoiceChannelManager.getInstance().exitChannel();
    }

    /**
     * Does nothing before setRoomInfo has supplied classRoomInfo. It joins on the calling thread.
     */
    public void rejoinChannel() {
        if (null != classRoomInfo) {
            VoiceChannelManager.getInstance().joinChannel(classRoomInfo.getRoomId());
        }
    }

    /**
     * Resets the icon to a still frame, which drops the running animation, then hides the panel.
     * Both views may be null.
     */
    private void hideVolumeAnimation() {
        if (null != volumeIcon) {
            volumeIcon.setImageResource(R.drawable.icon_volume_1);
        }

        if (null != volumePanel) {
            volumePanel.setVisibility(View.GONE);
        }
    }

    /**
     * With a linkUserId, the first place it appears in msg is colored. For example, msg "Ann
     * joined" with linkUserId "Ann" colors characters 0 to 3.
     */
    public void showToast(String msg, String linkUserId) {
        if (null != toastView) {
            if (TextUtils.isEmpty(linkUserId)) {
                toastView.setText(msg);
            } else {
                SpannableString spannableString = new SpannableString(msg);
                // Opaque ARGB color used for the highlighted id.
                ForegroundColorSpan span = new ForegroundColorSpan(0xffda444f);
                int start = msg.indexOf(linkUserId);

                spannableString.setSpan(span, start, start + linkUserId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                toastView.setText(spannableString);
            }

            // Fades in only if not already shown. Each call restarts the 12-second hide timer, so
            // the banner stays up until 12 seconds after the last message.
            if (toastView.getVisibility() != View.VISIBLE) {
                toastView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                toastView.setVisibility(View.VISIBLE);
            }
            if (handler.hasMessages(MSG_HIDE_TOAST)) {
                handler.removeMessages(MSG_HIDE_TOAST);
            }
            handler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, 12 * 1000);
        }
    }

    /**
     * A null message skips the add, but trimming, the adapter refresh and the scroll still run.
     */
    public void addMessage(ChatMessage msg) {
        if (null != msg) {
            synchronized (messages) {
                messages.add(msg);
            }
        }
        trimMessages();

        if (null != adapter) {
            adapter.setItems(messages);
        }

        if (null != messageList) {
            // The scroll is posted 200 ms later so the list has laid out the new rows before it
            // moves to the last one.
            messageList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToBottom();
                }
            }, 200);
        }
    }

    /**
     * The parameter shadows the field, so this.messages is the stored list. A null or empty
     * argument adds nothing but still refreshes.
     */
    public void addMessages(List<ChatMessage> messages) {
        if (messages != null && messages.size() > 0) {
            synchronized (this.messages) {
                this.messages.addAll(messages);
            }
        }
        trimMessages();

        if (null != adapter) {
            adapter.setItems(this.messages);
        }

        if (null != messageList) {
            messageList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToBottom();
                }
            }, 200);
        }
    }

    // drops the oldest messages so that at most MAX_MESSAGES remain
    private void trimMessages() {
        // The size is checked outside the lock. Inside, the loop moves forward before testing the
        // count and removes the element it just returned. With 53 stored, overSize is 3, so three
        // are removed and the fourth next() ends the loop on the count test.
        if (messages.size() > MAX_MESSAGES) {
            synchronized (messages) {
                Iterator<ChatMessage> iterator = messages.iterator();

                int overSize = messages.size() - MAX_MESSAGES;

                int i = 0;

                while (iterator.next() != null && i < overSize) {
                    i++;
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Does nothing until onCreateView has made the adapter, so messages added before that survive.
     */
    public void clearMessages() {
        if (null == messages || null == adapter) {
            return;
        }
        synchronized (messages) {
            messages.clear();
        }
        adapter.setItems(messages);
    }

    /**
     * Scrolls only when there are at least two rows.
     */
    public void scrollToBottom() {
        if (null != messageList) {
            if (null != adapter && adapter.getCount() > 1) {
                messageList.smoothScrollToPosition(adapter.getCount() - 1);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scrolls after the list has laid out, so messages added while paused are in view on
        // return.
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToBottom();
            }
        }, 200);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both dialogs are closed on pause so neither stays on screen over a paused fragment.
        if (null != ratingDialog && ratingDialog.isShowing()) {
            ratingDialog.dismiss();
        }

        if (null != inputDialog && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any local talk first, then tears down the voice session on a background thread.
        // removeAllListeners clears every listener on the singleton, not just this one.
        stopVoice();

        new Thread() {
            @Override
            public void run() {
                try {
                    VoiceChannelManager.getInstance().removeListener(voiceListener);
                    VoiceChannelManager.getInstance().removeAllListeners();
                    VoiceChannelManager.getInstance().exitChannel();
                    VoiceChannelManager.getInstance().exit();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // Pending messages are removed so a queued retry cannot rejoin after exit and no late
        // toast or stop notice runs.
        handler.removeMessages(MSG_HIDE_TOAST);
        handler.removeMessages(MSG_JOIN_RETRY);
        handler.removeMessages(MSG_STOP_SPEAK);
    }

    @Override
    protected void onInitData() {

    }

    /**
     * Draws each message as text with its nickname turned into a LinkSpan that reports userId and
     * nickname to linkListener. Five message types are handled. For any other type, the text is
     * set without a link and the avatar keeps whatever visibility the reused row had.
     */
    class ChatAdapter extends DataAdapter<ChatMessage> {
        public ChatAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup itemParent) {
            View view = inflater.inflate(R.layout.class_chat_item_layout, null, false);

            // The holder is stored as the tag so bindItemView can reuse the looked-up views.
            view.setTag(new ChatItemHolder(view));

            return view;
        }

        @Override
        protected void bindItemView(View view, final ChatMessage message, int pos, ViewGroup list) {
            ChatItemHolder holder = (ChatItemHolder) view.getTag();

            // The nickname is found by its first occurrence in the display text. If it is missing,
            // the span starts at 0. For example, content "hello" with nickname "Bob" links
            // characters 0 to 3.
            String content = message.getDisplayText().toString();
            SpannableString spannableString = new SpannableString(content);

            if (message instanceof ChatMessageItem) {
                int start = content.indexOf(((ChatMessageItem) message).getNickName());
                if (start < 0) {
                    start = 0;
                }
                int end = start + ((ChatMessageItem) message).getNickName().length();
                spannableString.setSpan(new LinkSpan(((ChatMessageItem) message).getUserId(),
                        ((ChatMessageItem) message).getNickName(), new LinkSpan.OnLinkClickListener() {
                    @Override
                    public void onLinkClick(String s, String s2) {
                        if (null != linkListener) {
                            linkListener.onResult(s, s2);
                        }
                    }
                }), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Only chat and class-status messages show avatars. An empty avatar hides the view
                // so a reused row does not show an old image.
                if (TextUtils.isEmpty(((ChatMessageItem) message).getAvatar())) {
                    holder.avatarView.setVisibility(View.GONE);
                } else {
                    holder.avatarView.setVisibility(View.VISIBLE);

                    int avatarSize = DisplayUtils.dpToPx(30);
                    ImageLoader.displayImage(holder.avatarView, ((ChatMessageItem) message).getAvatar(), avatarSize, avatarSize,
                            R.drawable.icon_setting_avatar_default);

                    // Tapping the avatar reports the same userId and nickname pair as tapping the
                    // nickname.
                    holder.avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != linkListener) {
                                linkListener.onResult(((ChatMessageItem) message).getUserId(), ((ChatMessageItem) message).getNickName());
                            }
                        }
                    });
                }
            } else if (message instanceof ClassStatusMessage) {
                int start = content.indexOf(((ClassStatusMessage) message).getNickName());
                if (start < 0) {
                    start = 0;
                }
                int end = start + ((ClassStatusMessage) message).getNickName().length();
                spannableString.setSpan(new LinkSpan(((ClassStatusMessage) message).getUserId(),
                        ((ClassStatusMessage) message).getNickName(), new LinkSpan.OnLinkClickListener() {
                    @Override
                    public void onLinkClick(String s, String s2) {
                        if (null != linkListener) {
                            linkListener.onResult(s, s2);
                        }
                    }
                }), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (TextUtils.isEmpty(((ClassStatusMessage) message).getAvatar())) {
                    holder.avatarView.setVisibility(View.GONE);
                } else {
                    holder.avatarView.setVisibility(View.VISIBLE);

                    int avatarSize = DisplayUtils.dpToPx(30);
                    ImageLoader.displayImage(holder.avatarView, ((ClassStatusMessage) message).getAvatar(), avatarSize, avatarSize,
                            R.drawable.icon_setting_avatar_default);

                    holder.avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != linkListener) {
                                linkListener.onResult(((ClassStatusMessage) message).getUserId(), ((ClassStatusMessage) message).getNickName());
                            }
                        }
                    });
                }
            } else if (message instanceof SystemMessage) {
                int start = content.indexOf(((SystemMessage) message).getNickName());
                if (start < 0) {
                    start = 0;
                }
                int end = start + ((SystemMessage) message).getNickName().length();
                spannableString.setSpan(new LinkSpan(((SystemMessage) message).getUserId(),
                        ((SystemMessage) message).getNickName(), new LinkSpan.OnLinkClickListener() {
                    @Override
                    public void onLinkClick(String s, String s2) {
                        if (null != linkListener) {
                            linkListener.onResult(s, s2);
                        }
                    }
                }), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // System messages never show an avatar.
                holder.avatarView.setVisibility(View.GONE);
            } else if (message instanceof ChatBanMessage) {
                int start = content.indexOf(((ChatBanMessage) message).getNickName());
                if (start < 0) {
                    start = 0;
                }
                int end = start + ((ChatBanMessage) message).getNickName().length();
                spannableString.setSpan(new LinkSpan(((ChatBanMessage) message).getUserId(),
                        ((ChatBanMessage) message).getNickName(), new LinkSpan.OnLinkClickListener() {
                    @Override
                    public void onLinkClick(String s, String s2) {
                        if (null != linkListener) {
                            linkListener.onResult(s, s2);
                        }
                    }
                }), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Ban messages never show an avatar.
                holder.avatarView.setVisibility(View.GONE);
            } else if (message instanceof JoinMessage) {
                int start = content.indexOf(((JoinMessage) message).getNickName());
                if (start < 0) {
                    start = 0;
                }
                int end = start + ((JoinMessage) message).getNickName().length();
                spannableString.setSpan(new LinkSpan(((JoinMessage) message).getUserId(),
                        ((JoinMessage) message).getNickName(), new LinkSpan.OnLinkClickListener() {
                    @Override
                    public void onLinkClick(String s, String s2) {
                        if (null != linkListener) {
                            linkListener.onResult(s, s2);
                        }
                    }
                }), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Join messages never show an avatar.
                holder.avatarView.setVisibility(View.GONE);
            }

            // Emoticons are converted after the span is set. The movement method lets the LinkSpan
            // receive taps inside the TextView.
            holder.contentView.setText(EmoticonManager.getInstance().toSpannable(getContext(), spannableString));
            holder.contentView.setMovementMethod(TextViewFixTouchConsume.ClickableLinkMovement.getInstance());
        }
    }

    /**
     * Holds the two row views found once in createItemView.
     */
    class ChatItemHolder {
        private ImageView avatarView;
        private TextView contentView;

        public ChatItemHolder(View view) {
            avatarView = (ImageView) view.findViewById(R.id.class_chat_avatar);
            contentView = (TextView) view.findViewById(R.id.class_chat_content);
        }
    }

    /**
     * This listener is registered in onCreate and removed in onDestroy. Each error drops any pending
     * join retry and queues a new one 1,000 ms later, so at most one retry is ever waiting. A
     * successful or failed join event cancels it.
     */
    private VoiChannelAPIListener voiceListener = new VoiChannelAPIListener() {
        @Override
        public void onJoinChannel(boolean b) {
            // The join result gates the long-press talk check. Any join event cancels a queued
            // retry, whatever its result.
            channelJoined = b;
            LogUtils.debug("forumdebug", "onJoinchannel:" + b);

            handler.removeMessages(MSG_JOIN_RETRY);
        }

        @Override
        public void onExitChannel(boolean b) {
            // A successful exit marks the channel as not joined.
            channelJoined = !b;
        }

        @Override
        public void onGetChannelMember(String s) {

        }

        @Override
        public void onRemoveChannelMember(String s) {

        }

        @Override
        public void onGetUserNickname(Map<String, String> map) {

        }

        @Override
        public void onStartTalking(String s) {
            // Talk events from other users are forwarded to talkListener. They are dropped while
            // none is set.
            if (null != talkListener) {
                LogUtils.debug("forumdebug", "startTalking:" + s);
                talkListener.onStartTalk(s);
            }
        }

        @Override
        public void onStopTalking(String s) {
            if (null != talkListener) {
                LogUtils.debug("forumdebug", "stopTalking:" + s);
                talkListener.onStopTalk(s);
            }
        }

        @Override
        public void notifyChannelTalkMode(TalkMode talkMode) {

        }

        @Override
        public void onChannelRemoved() {

        }

        @Override
        public void onMuteStateChanged(boolean b) {

        }

        @Override
        public void notifyChannelMemberTypes(Map<String, MemberType> map) {

        }

        @Override
        public void onSilencedStateChanged(boolean b, String s) {

        }

        @Override
        public void onError(ErrorType errortype) {
            // Errors of every type are handled the same way, by scheduling a join retry one second
            // later.
            LogUtils.debug("", "ErrorType:" + errortype);
            if (handler.hasMessages(MSG_JOIN_RETRY)) {
                handler.removeMessages(MSG_JOIN_RETRY);
            }
            handler.sendEmptyMessageDelayed(MSG_JOIN_RETRY, 1000);
        }

        @Override
        public void onExit(boolean b) {

        }
    };
}
