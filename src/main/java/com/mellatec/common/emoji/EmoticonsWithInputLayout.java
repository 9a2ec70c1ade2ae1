/*
 * A text bar with an emoticon panel and a voice recorder below it, sharing one bottom area that
 * showPanel and hidePanels switch. Every tap goes through onClick, which toggles panels, sends, or
 * steps the recorder through its states. The recorder state lives in recordStatus and is always
 * changed through setRecordStatus, which redraws the panel and starts or stops the self-reposting
 * tickTask on the UI handler. Recording and playback run in the shared AudioManager2 instance. The
 * host should forward back presses to handleBackPressed and resumes to onHostResume; detaching
 * from the window stops any running recording or playback.
 */
package com.mellatec.common.emoji;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio.AudioManager2;

import com.mellatec.common.R;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.io.File;

/**
 * Input bar with a text field, an emoticon panel and, when voice is enabled, a voice record panel
 * below it. Send hands the listener either the recorded voice (type 1, content is the file path)
 * when one is ready, or the text (type 0). It then stays disabled until setSendEnable(true) or
 * until the text changes, so one tap sends once.
 */
public class EmoticonsWithInputLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Called from the send tap's click handler; type is TYPE_TEXT or TYPE_VOICE.
     */
    public interface OnInputContentSendListener {
        void onInputContentSend(int type, String content);
    }

    private static final int TYPE_TEXT = 0;
    private static final int TYPE_VOICE = 1;

    /**
     * Recorder states kept in recordStatus. setRecordStatus also accepts any other int, drawing it
     * like RECORD_NONE while storing the raw value.
     */
    private static final int RECORD_NONE = 0;
    private static final int RECORD_RECORDING = 1;
    private static final int RECORD_DONE = 2;
    private static final int RECORD_PLAYING = 3;

    /**
     * Interval between wave frames and duration refreshes; with four frames one animation cycle
     * takes 1.2 s.
     */
    private static final long TICK_MS = 300;
    /**
     * A frame is picked by tickCount modulo the array length, e.g. tickCount 5 gives frame 1.
     */
    private static final int[] LEFT_WAVES = {R.drawable.icon_voice_left_0, R.drawable.icon_voice_left_1,
            R.drawable.icon_voice_left_2, R.drawable.icon_voice_left_3};
    private static final int[] RIGHT_WAVES = {R.drawable.icon_voice_right_0, R.drawable.icon_voice_right_1,
            R.drawable.icon_voice_right_2, R.drawable.icon_voice_right_3};

    private EditText inputView;
    private View voiceButton;
    private View voiceFlag;
    private TextView sendView;
    private View bottomLayout;
    private EmoticonsLayout emoticonsLayout;
    private View emoticonsPanel;
    private View recordView;
    private ImageView recordButton;
    private ImageView leftWave;
    private ImageView rightWave;
    private TextView durationView;
    private TextView tipView;

    private OnInputContentSendListener listener;
    private boolean voiceEnabled = true;
    private int recordStatus = RECORD_NONE;
    /**
     * Seconds of the last recording. Only a new recording or a reset clears it, so it can still be
     * read after setRecordStatus(0) while the sent voice uploads.
     */
    private int recordDuration = 0;
    /**
     * Set by the recorder after each start; it is played back in RECORD_DONE and handed to the
     * listener as the voice content.
     */
    private String recordPath;
    /**
     * elapsedRealtime at the start of recording, read by tickTask and stopRecording; it is not
     * affected by changes to the wall clock.
     */
    private long recordStart;
    /**
     * Never reset, so the animation carries on from the frame where it last stopped.
     */
    private int tickCount;
    /**
     * Built with the constructing thread's looper, which for a view is the UI thread, so tickTask
     * may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Reposts itself every TICK_MS and only stops when setRecordStatus or onDetachedFromWindow
     * removes it.
     */
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            tickCount++;
            if (recordStatus == RECORD_RECORDING) {
                // Integer division truncates, so 2.9 s of recording shows as 2.
                recordDuration = (int) ((SystemClock.elapsedRealtime() - recordStart) / 1000);
                durationView.setText(String.format("%d''", recordDuration));
            }
            leftWave.setImageResource(LEFT_WAVES[tickCount % LEFT_WAVES.length]);
            rightWave.setImageResource(RIGHT_WAVES[tickCount % RIGHT_WAVES.length]);
            handler.postDelayed(this, TICK_MS);
        }
    };

    public EmoticonsWithInputLayout(Context context) {
        this(context, null);
    }

    public EmoticonsWithInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // With attachToRoot true, the layout's children become children of this LinearLayout,
        // which lets the findViewById calls below resolve.
        LayoutInflater.from(context).inflate(R.layout.emoticon_with_input, this, true);

        inputView = (EditText) findViewById(R.id.et_comment);
        voiceButton = findViewById(R.id.btn_voice);
        voiceFlag = findViewById(R.id.voice_flag);
        sendView = (TextView) findViewById(R.id.tv_send);
        bottomLayout = findViewById(R.id.layout_bottom);
        emoticonsLayout = (EmoticonsLayout) findViewById(R.id.emot_icon_layout);
        // The visibility of this inner panel decides whether the emoticon button opens or closes.
        emoticonsPanel = emoticonsLayout.findViewById(R.id.layout_emoticons);
        recordView = findViewById(R.id.record_view);
        recordButton = (ImageView) recordView.findViewById(R.id.comment_voice_play);
        leftWave = (ImageView) recordView.findViewById(R.id.comment_voice_left);
        rightWave = (ImageView) recordView.findViewById(R.id.comment_voice_right);
        durationView = (TextView) recordView.findViewById(R.id.comment_voice_duration);
        tipView = (TextView) recordView.findViewById(R.id.comment_voice_tip);

        // Both panels share one area of the emoticon panel's height, so switching does not move
        // the bar.
        bottomLayout.getLayoutParams().height = DisplayUtils.dpToPx(EmoticonsLayout.PANEL_HEIGHT_DP);
        // Chosen emoticons are written into this field by the emoticon layout.
        emoticonsLayout.setInputEditText(inputView);

        voiceButton.setOnClickListener(this);
        findViewById(R.id.btn_emoctions).setOnClickListener(this);
        sendView.setOnClickListener(this);
        inputView.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        recordView.findViewById(R.id.comment_voice_reset).setOnClickListener(this);
        // Any change re-enables send, including clearInput and inserted emoticons.
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sendView.setEnabled(true);
            }
        });
        // Sets the initial icon and tip, hides the voice flag and shows 0''.
        setRecordStatus(RECORD_NONE);
    }

    public void setOnInputContentSendListener(OnInputContentSendListener listener) {
        this.listener = listener;
    }

    /**
     * Without voice the voice button and panel are gone and send always sends text.
     */
    public void setVoiceEnable(boolean enable) {
        // Turning voice off hides the panel but leaves recordStatus untouched; send then ignores
        // any recorded voice.
        voiceEnabled = enable;
        voiceButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (!enable) {
            recordView.setVisibility(View.GONE);
        }
    }

    public EditText getInput() {
        return inputView;
    }

    public void clearInput() {
        inputView.setText("");
    }

    public void setSendEnable(boolean enable) {
        sendView.setEnabled(enable);
    }

    public int getRecordDuration() {
        return recordDuration;
    }

    /**
     * 0: nothing recorded, 1: recording, 2: recorded, 3: playing the recording. Only the panel's
     * look changes; the recorder and player are left as they are.
     */
    public void setRecordStatus(int status) {
        // Stored before redrawing, so the next tick already sees the new state.
        recordStatus = status;
        switch (status) {
            case RECORD_RECORDING:
                recordButton.setImageResource(R.drawable.icon_post_voice_recording);
                tipView.setText("正在录音，点击停止");
                break;
            case RECORD_DONE:
                recordButton.setImageResource(R.drawable.icon_post_voice_play);
                tipView.setText("点击试听，再点发送");
                break;
            case RECORD_PLAYING:
                recordButton.setImageResource(R.drawable.icon_post_voice_pause);
                tipView.setText("正在播放，点击停止");
                break;
            default:
                recordButton.setImageResource(R.drawable.icon_post_voice_no_record);
                tipView.setText("点击开始录音");
                break;
        }
        // The flag marks that a finished recording is waiting to be sent.
        boolean hasVoice = status == RECORD_DONE || status == RECORD_PLAYING;
        voiceFlag.setVisibility(hasVoice ? View.VISIBLE : View.GONE);
        // RECORD_NONE always shows 0; the other states show the stored length, e.g. 7'' after a 7
        // s recording stops.
        durationView.setText(String.format("%d''", status == RECORD_NONE ? 0 : recordDuration));

        // The wave images move only while recording or playing.
        handler.removeCallbacks(tickTask);
        // Because the task is removed first, repeated calls never leave two copies posted, which
        // would double the animation speed; post runs the first tick at once instead of after
        // TICK_MS.
        if (status == RECORD_RECORDING || status == RECORD_PLAYING) {
            handler.post(tickTask);
        } else {
            // Static wave images are shown when idle or recorded.
            leftWave.setImageResource(R.drawable.icon_voice_left);
            rightWave.setImageResource(R.drawable.icon_voice_right);
        }
    }

    /**
     * Closes the emoticon and voice panels.
     */
    public void hidePanels() {
        // The soft keyboard is left as it is; only showPanel hides it.
        emoticonsLayout.hideEmoticons();
        recordView.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
    }

    /**
     * Returns true when an open panel was closed, so the host should not go back.
     */
    public boolean handleBackPressed() {
        // The shared area is visible only after showPanel opened one of the panels.
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            hidePanels();
            return true;
        }
        return false;
    }

    /**
     * A recording or playback left running while the host was away ends here.
     */
    public void onHostResume() {
        // A recording still running when the host comes back is stopped and kept if it is at least
        // one second long. A playing state whose player has gone quiet falls back to RECORD_DONE.
        if (recordStatus == RECORD_RECORDING) {
            stopRecording();
        } else if (recordStatus == RECORD_PLAYING && !AudioManager2.getInstance(getContext()).isPlaying()) {
            setRecordStatus(RECORD_DONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this, recording and playback are both stopped; the final removeCallbacks covers
        // every state, including ones where setRecordStatus posted nothing.
        if (recordStatus == RECORD_RECORDING) {
            stopRecording();
        } else if (recordStatus == RECORD_PLAYING) {
            AudioManager2.getInstance(getContext()).stopPlayer();
            setRecordStatus(RECORD_DONE);
        }
        handler.removeCallbacks(tickTask);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each toggle closes everything when its own panel is open; otherwise it switches to that
        // panel.
        if (id == R.id.btn_emoctions) {
            if (emoticonsPanel.getVisibility() == View.VISIBLE) {
                hidePanels();
            } else {
                showPanel(emoticonsPanel);
            }
        } else if (id == R.id.btn_voice) {
            if (recordView.getVisibility() == View.VISIBLE) {
                hidePanels();
            } else {
                showPanel(recordView);
            }
        } else if (id == R.id.et_comment) {
            // Typing brings up the keyboard in place of the panels.
            hidePanels();
        } else if (id == R.id.tv_send) {
            send();
        } else if (id == R.id.comment_voice_play) {
            onRecordButtonClick();
        } else if (id == R.id.comment_voice_reset) {
            // Reset stops both recorder and player. The duration is cleared before redrawing;
            // recordPath is kept, but send ignores it once the status is RECORD_NONE.
            AudioManager2.getInstance(getContext()).stopAll();
            recordDuration = 0;
            setRecordStatus(RECORD_NONE);
        }
    }

    private void showPanel(View panel) {
        // Hides the soft keyboard so that the panel takes its place.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        // Closing both panels first means only the requested one ends up visible.
        hidePanels();
        panel.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    private void send() {
        // Without a listener a tap does nothing, and send stays enabled.
        if (listener == null) {
            return;
        }
        // A recorded voice takes priority over typed text, which stays in the field.
        boolean hasVoice = recordStatus == RECORD_DONE || recordStatus == RECORD_PLAYING;
        if (voiceEnabled && hasVoice) {
            // Playback is stopped before the listener receives the path; the status is left for
            // the host to reset.
            AudioManager2.getInstance(getContext()).stopPlayer();
            sendView.setEnabled(false);
            listener.onInputContentSend(TYPE_VOICE, recordPath);
        } else {
            String text = inputView.getText().toString();
            // Blank text is not sent.
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
            // Disabled before the listener runs; the text watcher or setSendEnable(true) turns it
            // back on.
            sendView.setEnabled(false);
            listener.onInputContentSend(TYPE_TEXT, text);
        }
    }

    private void onRecordButtonClick() {
        AudioManager2 audioManager = AudioManager2.getInstance(getContext());
        // States move from none to recording, then to done, and between done and playing; reset
        // returns to none.
        switch (recordStatus) {
            case RECORD_RECORDING:
                stopRecording();
                break;
            case RECORD_DONE:
                // On completion the panel returns to RECORD_DONE.
                audioManager.playFile(new File(recordPath), null, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        setRecordStatus(RECORD_DONE);
                    }
                });
                setRecordStatus(RECORD_PLAYING);
                break;
            case RECORD_PLAYING:
                audioManager.stopPlayer();
                setRecordStatus(RECORD_DONE);
                break;
            default:
                try {
                    // If start fails, the status stays where it was and only a toast is shown.
                    audioManager.startDefaultRecording();
                } catch (RuntimeException e) {
                    // The microphone may be missing or held by another app.
                    e.printStackTrace();
                    ToastUtils.showToast("无法录音");
                    return;
                }
                // The path is read after recording has started.
                recordPath = audioManager.getRecordPath(null);
                recordStart = SystemClock.elapsedRealtime();
                // Cleared so that the display and tickTask count up from 0.
                recordDuration = 0;
                setRecordStatus(RECORD_RECORDING);
                break;
        }
    }

    private void stopRecording() {
        boolean stopped = true;
        try {
            AudioManager2.getInstance(getContext()).stopRecording();
        } catch (RuntimeException e) {
            // The recorder throws when stopped before it has written any sound.
            e.printStackTrace();
            stopped = false;
        }
        // Computed even when stop failed. Starting at 10000 ms and stopping at 10900 ms gives 0,
        // which is too short; stopping at 11500 ms gives 1, which is kept.
        recordDuration = (int) ((SystemClock.elapsedRealtime() - recordStart) / 1000);
        // Under one second counts as no recording.
        if (!stopped || recordDuration < 1) {
            ToastUtils.showToast("录音时间太短");
            // Zeroed so that getRecordDuration never reports the length of a discarded recording.
            recordDuration = 0;
            setRecordStatus(RECORD_NONE);
        } else {
            setRecordStatus(RECORD_DONE);
        }
    }
}
