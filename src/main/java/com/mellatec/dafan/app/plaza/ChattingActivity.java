/*
 * Runs one practice chat session: it shows the two participants, an elapsed-time display and the
 * sentences of a chosen section, and lets the user switch sections. onCreate builds the views and
 * registers a listener on the shared VoiceChannelManager, then passes the launch intent to
 * onNewIntent, which reads the extras and calls submitRoomSection. That method fetches and caches
 * the chapter list once and resolves the section. loadSection then fills the adapter and loads
 * participant details by one of two paths, chosen by needConnectVoiceServer. timerHandler drives a
 * one-second clock and, for voice sessions, a one-minute check of remaining paid time; onDestroy
 * undoes the manager state set up in onCreate.
 */
package com.mellatec.dafan.app.plaza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.AccountAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.P2pChatAPI;
import com.mellatec.dafan.core.data.ChapterListResult;
import com.mellatec.dafan.core.data.ChatInfo;
import com.mellatec.dafan.core.data.ChatInfoResult;
import com.mellatec.dafan.core.data.LoginResult;
import com.mellatec.dafan.core.data.SectionInfo;
import com.mellatec.dafan.core.data.SectionResult;
import com.mellatec.dafan.core.data.Sentence;
import com.mellatec.dafan.core.data.UserInfo;

import account.AccountManager;
import adapter.DataAdapter;
import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;
import ui.dialog.WaitingDialog;

public class ChattingActivity extends StickActionBarActivity {

    private static final int MSG_UPDATE_TIME = 1;
    private static final int MSG_CHECK_CHAT_TIME = 2;// 计费message
    private static final long CHECK_CHAT_TIME_INTERVAL = 1 * 60 * 1000;// 计费时间轮询 一次1分钟
    private static final long UPDATE_TIME_INTERVAL = 1 * 1000;// 时间轮询 一次1秒


    private static final String EXTRA_NEED_CONNECT_VOICE_SERVER = "is_need_connect_voice_server";


    /**
     * Index of the highlighted sentence row; the adapter compares each position against it, and it
     * resets to 0 when the picker loads a new section.
     */
    private int selectedPosition = 0;

    private ImageView fromAvatarView;
    private ImageView toAvatarView;
    private TextView fromNicknameView;
    private TextView toNicknameView;
    private TextView chattingTimeView;

    private ListView sentenceListView;
    private SentenceAdapter sentenceAdapter;

    private ChapterListResult.ChapterListInfo chapterListInfo;
    private SectionInfo sectionInfo;
    private int currentSectionId; // 主题ID
    private String chatRoomId; // 通话室ID
    private int chatId; // 聊天id
    private boolean needConnectVoiceServer;// 是否为实时对话
    private String userId; // 对方用户的id
    /**
     * Base for the mm:ss display; set when the channel becomes ready in a voice session, otherwise
     * when the intent is handled.
     */
    private long startTime;// 计费时间
    private LoadingView headerView;
    private MessageDialog buyTimeDialog;
    private WaitingDialog waitingDialog;
    private ChatInfo chatInfo;

    /**
     * Counts attempts in the current retry run of each request; reset to 0 on success or after the
     * fifth failure.
     */
    private int chatInfoRetryCount = 0;
    private int sectionRetryCount = 0;

    /**
     * Each message type reschedules itself, so once started both ticks keep running until
     * onDestroy removes all pending messages.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MSG_UPDATE_TIME == msg.what) {
                // Formatted with the mm:ss pattern; for example, 75000 ms since startTime is shown
                // as 01:15.
                long c = System.currentTimeMillis() - startTime;
                chattingTimeView.setText(TimeUtils.formatMillis(c, "mm:ss"));
                timerHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, UPDATE_TIME_INTERVAL);
            } else if (MSG_CHECK_CHAT_TIME == msg.what) {
                // Rescheduled before the check, so the minute tick keeps running while the
                // purchase dialog is open and shows it again later if time is still used up.
                timerHandler.sendEmptyMessageDelayed(MSG_CHECK_CHAT_TIME, CHECK_CHAT_TIME_INTERVAL);
                // Only one purchase dialog at a time: a new one is built only when none exists or
                // the last one is no longer showing.
                if (null == buyTimeDialog || !buyTimeDialog.isShowing()) {
                    if (VoiceChannelManager.getInstance().remainingTime <= 0) {
                        buyTimeDialog = Dialogs.showAlertDialog(ChattingActivity.this,
                                "温馨提示", "您的学习时间不足，请购买后继续",
                                "去购买", new ButtonDialog.Callback<MessageDialog>() {
                            @Override
                            public void onResult(MessageDialog dialog) {
                                BuyChatTimeActivity.start(ChattingActivity.this);
                            }
                        },
                                "取消", null);
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getBackView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        getBackView().setText("结束");
        setTitle("");
        setActionText("更换主题");

        setContentView(R.layout.chatting_layout);

        fromAvatarView = (ImageView) findViewById(R.id.from_avatar);
        fromNicknameView = (TextView) findViewById(R.id.from_nickname);
        toAvatarView = (ImageView) findViewById(R.id.to_avatar);
        toNicknameView = (TextView) findViewById(R.id.to_nickname);
        chattingTimeView = (TextView) findViewById(R.id.chatting_time);
        sentenceListView = (ListView) findViewById(R.id.chat_content_listview);

        // Retry goes through submitRoomSection, which fetches the chapter list again if it is
        // still missing.
        headerView = new LoadingView(this, new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                submitRoomSection();
            }
        }, (ViewGroup) getContentContainer());
        sentenceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Tapping a row moves the highlight there and rebinds the rows so that row grows
                // and shows its translation, then opens ReceiveChatActivity for the same chat and
                // room.
                selectedPosition = position;
                sentenceAdapter.notifyDataSetChanged();
                ReceiveChatActivity.start(ChattingActivity.this, chatId, chatRoomId);
            }
        });
        sentenceAdapter = new SentenceAdapter(this);
        sentenceListView.setAdapter(sentenceAdapter);

        // The launch intent is handled the same way as a later one, so reading the extras and the
        // first load stay in one place.
        onNewIntent(getIntent());

        waitingDialog = new WaitingDialog(this);

        // Registered before initialized is set below; onDestroy clears both, so the listener does
        // not outlive this screen.
        VoiceChannelManager.getInstance().setChannelListener(new VoiceChannelManager.ChannelListener() {
            @Override
            public void onJoinResult(boolean success) {
                ToastUtils.showToast("对话已连线...");
            }

            @Override
            public void onChannelMembers(String user) {

            }

            @Override
            public void onMemberRemoved(String user) {
                // When the other side leaves, this screen finishes too, which runs the logout and
                // cleanup in onDestroy.
                ToastUtils.showToast("对方已结束对练");
                ChattingActivity.this.finish();
            }

            @Override
            public void onChannelReady() {
                // In voice sessions both timers start only here, once the channel is ready; the
                // minute check is never scheduled for sessions without a voice connection.
                startTime = System.currentTimeMillis();
                timerHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1 * 1000);
                timerHandler.sendEmptyMessageDelayed(MSG_CHECK_CHAT_TIME, CHECK_CHAT_TIME_INTERVAL);
            }
        });
        VoiceChannelManager.initialized = true;
    }

    /**
     * The extra keys must match those read in onNewIntent. A sectionId of 0 means the first
     * chapter's first section is used.
     */
    public static void startChatting(Context context, String voiceRoomId, String userClientId, int sectionId, int chatId,
                                     boolean isNeedConnectVoiceServer) {
        context.startActivity(new Intent(context, ChattingActivity.class)
                .putExtra("chat_room_id", voiceRoomId)
                .putExtra("section_id", sectionId)
                .putExtra("chat_id", chatId)
                .putExtra("user_id", userClientId)
                .putExtra(EXTRA_NEED_CONNECT_VOICE_SERVER, isNeedConnectVoiceServer));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is shown only while a picked section loads; dismissing it here keeps it off a
        // paused screen.
        waitingDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first, so no pending tick touches the views or the manager after teardown.
        timerHandler.removeCallbacksAndMessages(null);
        VoiceChannelManager.getInstance().logout();
        VoiceChannelManager.getInstance().setChannelListener(null);
        VoiceChannelManager.getInstance().roomId = 0;
        VoiceChannelManager.initialized = false;
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; finishing then goes through onDestroy, which logs out
        // of the voice channel.
        Dialogs.showConfirmDialog(this, "温馨提示", "您确定要退出对练吗？",
                new ButtonDialog.Callback<MessageDialog>() {
                    @Override
                    public void onResult(MessageDialog dialog) {
                        finish();
                    }
                }, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Missing extras fall back to null strings, 0 ids and false; a section id of 0 later
        // selects the first section.
        if (null != intent) {
            chatRoomId = intent.getStringExtra("chat_room_id");
            currentSectionId = intent.getIntExtra("section_id", 0);
            chatId = intent.getIntExtra("chat_id", 0);
            // The minute tick bills the chat it names.
            VoiceChannelManager.getInstance().roomId = chatId;
            needConnectVoiceServer = intent.getBooleanExtra(EXTRA_NEED_CONNECT_VOICE_SERVER,
                    false);
            userId = intent.getStringExtra("user_id");
        }
        // Without a voice connection the clock starts at once, because no onChannelReady call will
        // start it.
        if (!needConnectVoiceServer) {
            startTime = System.currentTimeMillis();
            timerHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1 * 1000);
        }
        submitRoomSection();
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        // Request code 1 is the one onActivityResult checks for the picked section.
        ChatIssuePickerActivity.startForResult(this, currentSectionId, 1);
    }

    /**
     * Retries itself on failure. The counter is raised before each request, so a run makes at most
     * five requests (counts 1 to 5). After the fifth failure it stops silently and leaves the
     * participant views unchanged.
     */
    private void requestChatInfo() {
        chatInfoRetryCount++;
        P2pChatAPI.requestChatInfos(chatId,
                new BaseAPI.APIRequestListener<ChatInfoResult>() {

                    @Override
                    public void onAPIRequestFail(ChatInfoResult data, String failMessage) {
                        handleFail(data, failMessage);
                    }

                    @Override
                    public void onAPIRequestSuccess(ChatInfoResult data) {
                        handleSuccess(data);
                    }

                    public void handleSuccess(ChatInfoResult result) {
                        chatInfo = result.getChatInfo();
                        chatInfoRetryCount = 0;
                        showChatInfo(chatInfo);
                    }

                    public void handleFail(ChatInfoResult result, String failMessage) {
                        if (chatInfoRetryCount < 5) {
                            requestChatInfo();
                        } else {
                            chatInfoRetryCount = 0;
                        }
                    }
                });
    }

    /**
     * Used when there is no voice connection: the local account fills the from side and the
     * fetched profile of userId fills the to side; a failure leaves the views as they are.
     */
    private void requestUserInfo() {
        AccountAPI.requestUserInfo(userId, new BaseAPI.APIRequestListener<LoginResult>() {
            @Override
            public void onAPIRequestFail(LoginResult data, String failMessage) {
                handleFail(data, failMessage);
            }

            @Override
            public void onAPIRequestSuccess(LoginResult data) {
                handleSuccess(data);
            }

            public void handleSuccess(LoginResult result) {
                UserInfo info = result.getUserInfo();
                if (null != fromAvatarView) {
                    ImageLoader.displayImage(fromAvatarView,
                            AccountManager.getInstance().getUserInfo().getAvatar(), fromAvatarView.getWidth(),
                            fromAvatarView.getHeight(),
                            R.drawable.icon_avatar_default);
                    fromNicknameView.setText(AccountManager.getInstance().getUserInfo().getNickName());
                    ImageLoader
                            .displayImage(toAvatarView, info.getAvatar(), toAvatarView.getWidth(), toAvatarView.getHeight(),
                                    R.drawable.icon_avatar_default);
                    toNicknameView.setText(info.getNickName());
                }
            }

            public void handleFail(LoginResult result, String failMessage) {

            }
        });
    }

    /**
     * In voice sessions the to side shows the local account; the from side always shows the chat
     * info's own avatar and nickname.
     */
    private void showChatInfo(ChatInfo info) {
        ImageLoader
                .displayImage(fromAvatarView, info.getAvatar(), fromAvatarView.getWidth(), fromAvatarView.getHeight(),
                        R.drawable.icon_avatar_default);
        fromNicknameView.setText(info.getNickname());
        ImageLoader.displayImage(toAvatarView, needConnectVoiceServer ? AccountManager.getInstance().getUserInfo().getAvatar() : info
                .getToAvatar(), toAvatarView.getWidth(), toAvatarView.getHeight(), R.drawable.icon_avatar_default);
        toNicknameView.setText(needConnectVoiceServer ? AccountManager.getInstance().getUserInfo().getNickName() : info
                .getToNickname());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The section reloads only when the picker returned a different one; choosing the current
        // section again changes nothing.
        if (1 == requestCode && Activity.RESULT_OK == resultCode) {
            int sectionId = data.getIntExtra("section_id", 0);
            if (currentSectionId != sectionId) {
                currentSectionId = sectionId;
                waitingDialog.setMessage("数据加载中，请稍后...");
                waitingDialog.show();
                loadSection(currentSectionId);
                // The highlight goes back to the first row of the new list.
                selectedPosition = 0;
                sentenceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The chapter list is fetched once and cached in chapterListInfo. A section id of 0 falls back
     * to the first chapter's first section.
     */
    private void submitRoomSection() {
        headerView.showLoading((String) null);
        if (chapterListInfo == null) {
            requestChapterList();
        } else {
            // Example: with no section extra, currentSectionId is 0 and becomes the id of section
            // 0 in chapter 0; a later retry keeps that id.
            if (currentSectionId == 0) {
                currentSectionId = chapterListInfo.getChapterInfos().get(0).getSectionInfos().get(0).getId();
            }
            loadSection(currentSectionId);
        }
    }

    /**
     * The voice login happens only here, after the chapter list arrives. If this request fails,
     * the channel is not joined until the header retry fetches the list successfully.
     */
    private void requestChapterList() {
        P2pChatAPI.requestChapterSection(new BaseAPI.APIRequestListener<ChapterListResult>() {
            @Override
            public void onAPIRequestFail(ChapterListResult data, String failMessage) {
                handleFail(data, failMessage);
            }

            @Override
            public void onAPIRequestSuccess(ChapterListResult data) {
                handleSuccess(data);
            }

            public void handleSuccess(ChapterListResult result) {
                chapterListInfo = result.getChapterListInfo();
                if (currentSectionId == 0) {
                    currentSectionId = chapterListInfo.getChapterInfos().get(0).getSectionInfos().get(0).getId();
                }
                loadSection(currentSectionId);
                if (needConnectVoiceServer) {
                    ToastUtils.showToast("正在连线，请稍后...");
                    VoiceChannelManager.getInstance().login(chatRoomId, null);
                }
            }

            public void handleFail(ChapterListResult result, String failMessage) {
                ToastUtils.showToast("获取主题失败");
                if (null != headerView) {
                    headerView.showError(null);
                }
            }
        });
    }

    /**
     * Makes up to five requests for one section, counted in sectionRetryCount. After the fifth
     * failure it shows a toast and the header error view, whose retry starts again through
     * submitRoomSection.
     */
    private void loadSection(final int sectionId) {
        sectionRetryCount++;
        P2pChatAPI.requestSectionSentences(sectionId,
                new BaseAPI.APIRequestListener<SectionResult>() {

                    @Override
                    public void onAPIRequestFail(SectionResult data, String failMessage) {
                        handleFail(data, failMessage);
                    }

                    @Override
                    public void onAPIRequestSuccess(SectionResult data) {
                        handleSuccess(data);
                    }

                    public void handleSuccess(SectionResult result) {
                        if (null != waitingDialog) {
                            waitingDialog.dismiss();
                        }
                        sectionInfo = result.getSectionInfo();
                        // The action bar title follows the loaded section.
                        setTitle(sectionInfo.getTitle());
                        sectionRetryCount = 0;
                        if (null != headerView) {
                            headerView.hide();
                        }
                        sentenceAdapter.setItems(sectionInfo.getSentences());
                        // Participant details load only after the sentences: through
                        // requestChatInfo for voice sessions, otherwise through requestUserInfo.
                        if (needConnectVoiceServer) {
                            requestChatInfo();
                        } else {
                            requestUserInfo();
                        }
                    }

                    public void handleFail(SectionResult result, String failMessage) {
                        if (sectionRetryCount < 5) {
                            loadSection(sectionId);
                        } else {
                            sectionRetryCount = 0;
                            ToastUtils.showToast("获取主题失败");
                            if (null != waitingDialog) {
                                waitingDialog.dismiss();
                            }
                            if (null != headerView) {
                                headerView.showError(null);
                            }
                        }
                    }
                });
    }

    static class SentenceViewHolder {
        private TextView dialectText;
        private TextView contentText;

        public SentenceViewHolder(View v) {
            this.dialectText = (TextView) v.findViewById(R.id.sentence_title);
            this.contentText = (TextView) v.findViewById(R.id.sentence_subtitle);
        }
    }


    /**
     * Shows each Sentence as a dialect line and a translation line; only the row at
     * selectedPosition shows the translation, in larger and brighter text.
     */
    private class SentenceAdapter extends DataAdapter<Sentence> {

        public SentenceAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
            // Inflated without a parent; the holder is stored as the tag so bindItemView can reuse
            // it for recycled rows.
            View v = inflater.inflate(R.layout.sentence_item_layout, null, false);
            v.setTag(new SentenceViewHolder(v));
            return v;
        }

        @Override
        protected void bindItemView(View v, Sentence data, int position, ViewGroup parent) {
            SentenceViewHolder holder = (SentenceViewHolder) v.getTag();
            holder.dialectText.setText(data.getDialectContent());
            holder.contentText.setText(data.getContent());
            int alpha = 140;
            final int MIN_ALPHA = 128;
            // With these values alpha becomes min(128, 140) = 128, so unselected rows are drawn at
            // 128 of 255 and the selected row at 220.
            alpha = Math.max(Math.min(MIN_ALPHA, alpha), 0);
            if (position == selectedPosition) {
                alpha = 220;
                holder.dialectText.setTextSize(18);
                holder.contentText.setTextSize(15);
                holder.contentText.setVisibility(View.VISIBLE);
            } else {
                // Unselected rows reset only the dialect size; their translation line is hidden,
                // so its size does not show.
                holder.dialectText.setTextSize(14);
                holder.contentText.setVisibility(View.GONE);
            }
            holder.dialectText.setTextColor(Color.argb(alpha, 255, 255, 255));
            holder.contentText.setTextColor(Color.argb(alpha, 224, 222, 222));
        }
    }
}
