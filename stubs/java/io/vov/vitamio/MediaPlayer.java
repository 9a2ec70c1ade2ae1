// Stand-in for the Vitamio media SDK (io.vov.vitamio.MediaPlayer).
package io.vov.vitamio;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A player that decodes and draws nothing but keeps a video's timeline: prepareAsync reports the
 * source loaded and prepared a moment later, the position runs on the clock at the playback speed
 * while playing, and completion is reported at the end. Every source is taken to last
 * DURATION_MS. Listeners are called on the main thread.
 */
public class MediaPlayer {
    private static final long DURATION_MS = 60 * 1000;

    private static final long PREPARE_DELAY_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;

    private boolean prepared;
    private boolean playing;
    /** The position when playback last started, paused or moved. */
    private long basePosition;
    /** The clock when playback last started or moved. */
    private long baseTime;
    private float speed = 1.0f;

    private final Runnable prepareTask = new Runnable() {
        @Override
        public void run() {
            prepared = true;
            if (onBufferingUpdateListener != null) {
                onBufferingUpdateListener.onBufferingUpdate(MediaPlayer.this, 100);
            }
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(MediaPlayer.this);
            }
        }
    };

    private final Runnable completionTask = new Runnable() {
        @Override
        public void run() {
            playing = false;
            basePosition = DURATION_MS;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(MediaPlayer.this);
            }
        }
    };

    public void prepareAsync() {
        handler.postDelayed(prepareTask, PREPARE_DELAY_MS);
    }

    /**
     * Playing on from the end starts again from the beginning.
     */
    public void start() {
        if (!prepared || playing) {
            return;
        }
        if (basePosition >= DURATION_MS) {
            basePosition = 0;
        }
        playing = true;
        baseTime = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    public void pause() {
        if (playing) {
            basePosition = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(completionTask);
        }
    }

    public void seekTo(long msec) {
        basePosition = Math.max(0, Math.min(DURATION_MS, msec));
        baseTime = SystemClock.uptimeMillis();
        if (playing) {
            scheduleCompletion();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getDuration() {
        return prepared ? DURATION_MS : 0;
    }

    public long getCurrentPosition() {
        if (!playing) {
            return basePosition;
        }
        long position = basePosition + (long) ((SystemClock.uptimeMillis() - baseTime) * speed);
        return Math.min(DURATION_MS, position);
    }

    public void setPlaybackSpeed(float speed) {
        basePosition = getCurrentPosition();
        baseTime = SystemClock.uptimeMillis();
        this.speed = speed;
        if (playing) {
            scheduleCompletion();
        }
    }

    /**
     * No frame is ever drawn, so there is no picture to give.
     */
    public Bitmap getCurrentFrame() {
        return null;
    }

    public void release() {
        handler.removeCallbacks(prepareTask);
        handler.removeCallbacks(completionTask);
        prepared = false;
        playing = false;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completionTask);
        handler.postDelayed(completionTask, (long) ((DURATION_MS - basePosition) / speed));
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }
}
