/*
 * Base screen for one chat conversation: it sets up a pull-to-refresh message list, an emoji and
 * voice input bar and a ChatClient, and draws each MessageItem as either the signed-in user's
 * bubble or the other party's. Subclasses supply the data side through loadPage, createCache,
 * createConnection and onVoiceUploaded. This class calls loadPage when the list is pulled,
 * createConnection when the client has dropped, and onVoiceUploaded once a voice upload returns a
 * URL. Once MSG_REFRESH is posted, the handler re-posts it after every check, and onDestroy
 * cancels that loop. The static MessageItem converters turn several server and socket message
 * types into the one shape the adapter reads.
 */
package com.mellatec.dafan.app.relation;

import chat.ChatClient;
import chat.ChatMessage;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import account.AccountManager;
import app.audio.AudioManager2;

import com.mellatec.common.DownloadState;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dragupdatelist.DragUpdateListView;
import com.mellatec.common.dragupdatelist.DragUpdateListener;
import com.mellatec.common.emoji.EmoticonManager;
import com.mellatec.common.emoji.EmoticonsWithInputLayout;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.UploadAPI;
import com.mellatec.dafan.core.data.ClassMessage;
import com.mellatec.dafan.core.data.PrivateMessageInfo;
import com.mellatec.dafan.core.data.SendClassMessageResult;
import com.mellatec.dafan.core.data.UploadResult;
import com.mellatec.dafan.core.data.UserInfo;

import adapter.DataAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMessageActivity extends StickActionBarActivity implements EmoticonsWithInputLayout.OnInputContentSendListener {
    /**
     * Message code that makes the handler check the connection and schedule the next check.
     */
    public static final int MSG_REFRESH = 1;
    /**
     * 1000 * 8 = 8000 ms between connection checks.
     */
    public static final long REFRESH_INTERVAL_MS = 1000 * 8;
    /**
     * Compared with the difference of two getTime() values in bindItemView. Those values are
     * multiplied by 1000 before formatting, so they are seconds and 300 is five minutes.
     */
    public static final int TIME_GAP = 300;

    /**
     * Pixel size for 54dp, used as both width and height when loading avatars.
     */
    int avatarSize;
    DragUpdateListView messageListView;
    MessageAdapter adapter;
    EmoticonsWithInputLayout inputLayout;
    /**
     * Cleared in onDestroy.
     */
    List<MessageItem> messages = new ArrayList<>();
    /**
     * Page number passed to loadPage when the list is pulled down.
     */
    int page;
    /**
     * COMPLETE makes a pull show the no-more-data toast and stop. STARTED makes a pull do nothing,
     * so two loads never overlap.
     */
    DownloadState loadState = DownloadState.IDLE;
    /**
     * Created in onCreate and replaced with a new instance by checkConnection when it has dropped.
     */
    ChatClient connection;
    /**
     * Whatever createCache returns. This class only stores it.
     */
    Object cache;
    /**
     * Created while the activity is constructed, so messages run on the Looper of that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH) {
                checkConnection();
                // Removing any queued copy before re-posting keeps at most one MSG_REFRESH
                // pending, so the loop cannot multiply if it was also posted elsewhere.
                if (handler.hasMessages(MSG_REFRESH)) {
                    handler.removeMessages(MSG_REFRESH);
                }
                handler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_INTERVAL_MS);
            }
        }
    };
    /**
     * URL of the clip now playing. bindItemView compares each item's voice with it to pick the
     * animated icon, and playback completion resets it to "".
     */
    private String playingUrl;
    /**
     * Counts voice upload attempts. Trace: the first sendVoice makes it 1, and each failure calls
     * sendVoice again. At the fifth failure it is 5, which is not < 5, so retrying stops after
     * five attempts in total.
     */
    private int uploadRetries = 0;

    // 连接断开时重新建立连接
    private void checkConnection() {
        // A null connection is skipped. A dropped client is closed, replaced and set up again by
        // the subclass.
        if (connection != null && !connection.connected()) {
            connection.close();
            // The new client is assigned before createConnection runs, so createConnection sees
            // the new instance in the connection field.
            connection = new ChatClient();
            createConnection();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionTextVisible(false);
        setActionIconVisible(false);
        setContentView(R.layout.private_message);
        // Converts 54dp to pixels for this device's density.
        avatarSize = DisplayUtils.dpToPx(54);
        cache = createCache();
        inputLayout = (EmoticonsWithInputLayout) findViewById(R.id.emoticon_input_layout);
        // The activity itself receives send events from the input bar.
        inputLayout.setOnInputContentSendListener(this);
        // Enables the voice input option in the input bar.
        inputLayout.setVoiceEnable(true);
        messageListView = (DragUpdateListView) findViewById(R.id.message_list_view);
        // Pull handling: if COMPLETE, it completes the refresh at once; otherwise it calls
        // loadPage unless a load is already STARTED.
        messageListView.setOnStartRefreshListener(new DragUpdateListener.OnStartRefreshListener() {
            @Override
            public void onStartRefresh() {
                if (loadState == DownloadState.COMPLETE) {
                    ToastUtils.showToast("没有更多数据");
                    // No load runs in this branch, so the refresh indicator is ended here;
                    // otherwise it would keep showing.
                    messageListView.onRefreshComplete();
                    return;
                }
                if (loadState != DownloadState.STARTED) {
                    loadPage(page);
                }
            }
        });
        messageListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list collapses the emoji or voice panels. Returning false lets the
                // list still scroll.
                inputLayout.hidePanels();
                return false;
            }
        });
        // The adapter is created and attached before onNewIntent runs.
        adapter = new MessageAdapter(this);
        messageListView.setAdapter(adapter);
        // The client exists before onNewIntent handles the launch intent, so code run there finds
        // a non-null connection.
        connection = new ChatClient();
        // The launch intent is sent through onNewIntent, so the first launch and later delivered
        // intents share one path.
        onNewIntent(getIntent());
    }

    protected abstract void loadPage(int page);

    @Override
    protected void onResume() {
        super.onResume();
        // Jumps to the last row so the newest message is in view on each resume.
        messageListView.setSelection(adapter.getCount() - 1);
        inputLayout.onHostResume();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open input panel. The activity closes only when the input layout
        // did not handle it.
        if (!inputLayout.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is closed only if it is still connected.
        if (connection != null) {
            if (connection.connected()) {
                connection.close();
            }
        }
        // Stops the refresh loop so checkConnection does not run after destroy.
        handler.removeMessages(MSG_REFRESH);
        messages.clear();
    }

    protected abstract Object createCache();

    /**
     * Uploads the recorded file and hands the returned URL to onVoiceUploaded. Each failure calls
     * sendVoice again with the same path until uploadRetries reaches 5.
     */
    protected void sendVoice(final String path) {
        // Incremented before each attempt, including the retries started from handleUploadFailure.
        uploadRetries++;
        UploadAPI.uploadVoice(path, new BaseAPI.APIRequestListener() {
            @Override
            public void onAPIRequestFail(Object result, String tag) {
                handleUploadFailure((UploadResult) result, tag);
            }

            @Override
            public void onAPIRequestSuccess(Object result) {
                handleUploadSuccess((UploadResult) result);
            }

            public void handleUploadSuccess(UploadResult result) {
                String url = result.getUploadInfo().getUrl();
                // Reset so the next voice message gets a fresh five attempts.
                uploadRetries = 0;
                onVoiceUploaded(url);
            }

            public void handleUploadFailure(UploadResult result, String tag) {
                // Retries run back to back, with no delay between them.
                if (uploadRetries < 5) {
                    sendVoice(path);
                } else {
                    // Reset after the last failure so a later send starts counting from zero
                    // again.
                    uploadRetries = 0;
                    ToastUtils.showToast("发送语音失败");
                    // The action bar is re-enabled here only after the final failed attempt.
                    setActionBarEnabled(true);
                }
            }
        });
    }

    /**
     * Receives the uploaded clip's URL after a successful upload.
     */
    protected abstract void onVoiceUploaded(String string);

    /**
     * Called by checkConnection after the old client is closed and replaced.
     */
    protected abstract void createConnection();

    /**
     * 消息
     */
    public static class MessageItem {
        /**
         * Empty for messages built by fromMessage.
         */
        private String id;
        private String userId;
        private String avatar;
        private String nickname;
        private String content;
        /**
         * A non-empty value marks a voice message; the adapter then hides the text and shows the
         * voice icon and duration.
         */
        private String voice;
        /**
         * Shown as a number followed by two apostrophes, for example 12''.
         */
        private int duration;
        /**
         * Seconds, since the adapter multiplies it by 1000 before formatting.
         */
        private long time;

        public MessageItem(String id, String userId, String avatar, String nickname, String content, String voice, int duration, long time) {
            this.id = id;
            this.userId = userId;
            this.avatar = avatar;
            this.nickname = nickname;
            this.content = content;
            this.voice = voice;
            this.duration = duration;
            this.time = time;
        }

        /**
         * Used by the from* converters, which fill fields through setters.
         */
        public MessageItem() {
        }

        /**
         * Returns null for null input. Takes the sender fields (id, avatar, nickname) from the
         * message's from-side.
         */
        public static MessageItem fromPrivateMessage(PrivateMessageInfo privateMessage) {
            MessageItem result = null;
            if (privateMessage == null) {
                return result;
            }
            result = new MessageItem();
            result.setUserId(privateMessage.getFromId());
            result.setId(privateMessage.getMessageId());
            // 设置内容
            result.setContent(privateMessage.getMessage());
            // 设置头像
            result.setAvatar(privateMessage.getFromAvatar());
            // 设置昵称
            result.setNickname(privateMessage.getFromNickName());
            // 设置语音
            result.setVoice(privateMessage.getVoice());
            // 设置时长
            result.setDuration(privateMessage.getDuration());
            // 设置发送时间
            result.setTime(privateMessage.getTimeStamp());
            return result;
        }

        /**
         * The numeric id is stored as a string so all sources share one id type.
         */
        public static MessageItem fromClassMessage(ClassMessage privateMessage) {
            MessageItem result = null;
            if (privateMessage == null) {
                return result;
            }
            result = new MessageItem();
            result.setId(String.valueOf(privateMessage.getId()));
            // 设置发送者ID
            result.setUserId(privateMessage.getUserId());
            // 设置内容
            result.setContent(privateMessage.getContent());
            // 设置昵称
            result.setNickname(privateMessage.getNickname());
            // 设置头像
            result.setAvatar(privateMessage.getAvatar());
            // 设置发送者ID
            result.setUserId(privateMessage.getUserId());
            // 设置发送时间
            result.setTime(privateMessage.getAddTime());
            // 设置语音
            result.setVoice(privateMessage.getVoice());
            // 设置时长
            result.setDuration(privateMessage.getDuration());
            return result;
        }

        /**
         * Builds an item from the result returned after a message is sent. Null input gives null.
         */
        public static MessageItem fromSendResult(SendClassMessageResult.SendClassMessageInfo privateMessage) {
            MessageItem result = null;
            if (privateMessage == null) {
                return result;
            }
            result = new MessageItem();
            result.setId(String.valueOf(privateMessage.getId()));
            // 设置发送者ID
            result.setUserId(privateMessage.getUserId());
            // 设置内容
            result.setContent(privateMessage.getContent());
            // 设置昵称
            result.setNickname(privateMessage.getNickname());
            // 设置头像
            result.setAvatar(privateMessage.getAvatar());
            // 设置发送者ID
            result.setUserId(privateMessage.getUserId());
            // 设置发送时间
            result.setTime(privateMessage.getTime());
            // 设置语音
            result.setVoice(privateMessage.getVoice());
            // 设置时长
            result.setDuration(privateMessage.getDuration());
            return result;
        }

        /**
         * Chat-socket messages get an empty id. The other fields are copied straight across.
         */
        public static MessageItem fromMessage(ChatMessage privateMessage) {
            MessageItem result = null;
            if (privateMessage == null) {
                return result;
            }
            result = new MessageItem();
            result.setId("");
            // 设置发送者ID
            result.setUserId(privateMessage.getUserId());
            // 设置内容
            result.setContent(privateMessage.getContent());
            // 设置昵称
            result.setNickname(privateMessage.getNickname());
            // 设置头像
            result.setAvatar(privateMessage.getAvatar());
            // 设置发送者ID
            result.setUserId(privateMessage.getUserId());
            // 设置发送时间
            result.setTime(privateMessage.getTime());
            // 设置语音
            result.setVoice(privateMessage.getVoice());
            // 设置时长
            result.setDuration(privateMessage.getDuration());
            return result;
        }

        /**
         * Converts the same-package PrivateMessage, taking msg as the content and ts as the time.
         */
        public static MessageItem fromRelationMessage(PrivateMessage privateMessage) {
            MessageItem result = null;
            if (privateMessage == null) {
                return result;
            }
            result = new MessageItem();
            result.setUserId(privateMessage.getFromId());
            result.setId(privateMessage.getId());
            // 设置内容
            result.setContent(privateMessage.getMsg());
            // 设置头像
            result.setAvatar(privateMessage.getFromAvatar());
            // 设置昵称
            result.setNickname(privateMessage.getFromNickname());
            // 设置语音
            result.setVoice(privateMessage.getVoice());
            // 设置时长
            result.setDuration(privateMessage.getDuration());
            // 设置发送时间
            result.setTime(privateMessage.getTs());
            return result;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getVoice() {
            return voice;
        }

        public void setVoice(String voice) {
            this.voice = voice;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }

    /**
     * Adapter that draws each MessageItem using the private_message_item layout.
     */
    class MessageAdapter extends DataAdapter<MessageItem> {

        public MessageAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
            // The ViewHolder is kept in the view's tag so a recycled row is bound without calling
            // findViewById again.
            View result = inflater.inflate(R.layout.private_message_item, null);
            result.setTag(new ViewHolder(result));
            return result;
        }

        @Override
        protected void bindItemView(View view, final MessageItem item, int position, ViewGroup parent) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // 设置时间
            if (position == 0) {
                holder.timeView.setVisibility(View.VISIBLE);
                // Seconds to milliseconds for formatting as month-day hour:minute.
                holder.timeView.setText(TimeUtils.formatMillis(item.getTime() * 1000, "MM-dd HH:mm"));
            } else {
                MessageItem pre = getItem(position - 1);
                long preTime = pre.getTime();
                long curTime = item.getTime();
                // Example: previous 1000, current 1301 gives 301 > 300, so the header is shown.
                // With current 1300 the gap is 300 and the header is hidden.
                if (curTime - preTime > TIME_GAP) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText(TimeUtils.formatMillis(item.getTime() * 1000, "MM-dd HH:mm"));
                } else {
                    holder.timeView.setVisibility(View.GONE);
                }
            }
            // The side is chosen by comparing the sender with the signed-in account's user id.
            UserInfo userInfo = AccountManager.getInstance().getUserInfo();
            String rawStr = item.getContent();
            SpannableString spannableString = new SpannableString(rawStr);
            // Turns emoticon codes in the text into image spans. A null result falls back to "".
            CharSequence smiledSpan = EmoticonManager.getInstance().toSpannable(BaseMessageActivity.this, spannableString);
            if (smiledSpan == null) {
                smiledSpan = "";
            }
            if (userInfo.getUserId().equals(item.getUserId())) {
                holder.otherPanel.setVisibility(View.GONE);
                holder.myPanel.setVisibility(View.VISIBLE);
                // Own messages use the account's avatar, not the one stored on the item.
                ImageLoader.displayImage(holder.myAvatar, userInfo.getAvatar(), avatarSize, avatarSize, R.drawable.icon_setting_avatar_default);
                holder.myMessage.setText(smiledSpan);
                // An empty or null voice makes the row a text message.
                boolean isVoiceMessage = !TextUtils.isEmpty(item.getVoice());
                holder.myVoice.setVisibility(isVoiceMessage ? View.VISIBLE : View.GONE);
                holder.myVoiceDuration.setVisibility(isVoiceMessage ? View.VISIBLE : View.GONE);
                holder.myMessage.setVisibility(isVoiceMessage ? View.GONE : View.VISIBLE);
                // The duration text is set even when hidden, so it is always current.
                holder.myVoiceDuration.setText(String.format("%d''", item.getDuration()));
                // Only the row whose clip is playing gets the animated drawable. It is loaded and
                // started on each bind.
                if (item.getVoice() != null && item.getVoice().equals(playingUrl)) {
                    AnimationDrawable voiceAnim = (AnimationDrawable) BaseMessageActivity.this.getResources().getDrawable(R.drawable.my_voice_ani);
                    holder.myVoice.setImageDrawable(voiceAnim);
                    voiceAnim.start();
                } else {
                    holder.myVoice.setImageResource(R.drawable.icon_my_voice_stick);
                }
                // The listener is set again on each bind, so a recycled row plays its current
                // item's clip.
                holder.myVoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVoice(item.getVoice());
                    }
                });
            } else {
                holder.otherPanel.setVisibility(View.VISIBLE);
                holder.myPanel.setVisibility(View.GONE);
                // Messages from the other party use the avatar stored on the item.
                ImageLoader.displayImage(holder.otherAvatar, item.getAvatar(), avatarSize, avatarSize, R.drawable.icon_setting_avatar_default);
                holder.otherMessage.setText(smiledSpan);
                boolean isVoiceMessage = !TextUtils.isEmpty(item.getVoice());
                holder.otherVoice.setVisibility(isVoiceMessage ? View.VISIBLE : View.GONE);
                holder.otherVoiceDuration.setVisibility(isVoiceMessage ? View.VISIBLE : View.GONE);
                holder.otherMessage.setVisibility(isVoiceMessage ? View.GONE : View.VISIBLE);
                holder.otherVoiceDuration.setText(String.format("%d''", item.getDuration()));
                if (item.getVoice() != null && item.getVoice().equals(playingUrl)) {
                    AnimationDrawable voiceAnim = (AnimationDrawable) BaseMessageActivity.this.getResources().getDrawable(R.drawable.other_voice_ani);
                    holder.otherVoice.setImageDrawable(voiceAnim);
                    voiceAnim.start();
                } else {
                    holder.otherVoice.setImageResource(R.drawable.icon_other_voice_stick);
                }
                holder.otherVoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVoice(item.getVoice());
                    }
                });
            }
        }

        /**
         * Records the URL and redraws so the matching row animates. On completion it clears the
         * URL and redraws again to restore the static icon.
         */
        private void playVoice(String url) {
            playingUrl = url;
            AudioManager2.getInstance(BaseMessageActivity.this).playCached(url, null, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playingUrl = "";
                    adapter.notifyDataSetChanged();
                }
            });
            // Redraws at once so the tapped row starts animating before playback ends.
            adapter.notifyDataSetChanged();
        }

        /**
         * Caches both the own-side and other-side views of one row; bindItemView shows one panel
         * and hides the other.
         */
        class ViewHolder {
            private TextView timeView;
            private View otherPanel;
            private View myPanel;
            private ImageView otherAvatar;
            private ImageView myAvatar;
            private TextView otherMessage;
            private TextView myMessage;
            private ImageView myVoice;
            private TextView myVoiceDuration;
            private ImageView otherVoice;
            private TextView otherVoiceDuration;

            public ViewHolder(View result) {
                timeView = (TextView) result.findViewById(R.id.message_time);
                // 对方
                otherPanel = result.findViewById(R.id.other_message_panel);
                otherAvatar = (ImageView) result.findViewById(R.id.other_avatar);
                otherMessage = (TextView) result.findViewById(R.id.other_message);
                otherVoice = (ImageView) result.findViewById(R.id.other_voice);
                otherVoiceDuration = (TextView) result.findViewById(R.id.other_voice_duration);
                // 我方
                myPanel = result.findViewById(R.id.my_message_panel);
                myAvatar = (ImageView) result.findViewById(R.id.my_avatar);
                myMessage = (TextView) result.findViewById(R.id.my_message);
                myVoice = (ImageView) result.findViewById(R.id.my_voice);
                myVoiceDuration = (TextView) result.findViewById(R.id.my_voice_duration);
            }
        }
    }

}
