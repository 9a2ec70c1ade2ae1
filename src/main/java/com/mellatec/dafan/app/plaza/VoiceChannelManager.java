/*
 * Keeps one process-wide manager that joins the current user to a voice channel, passes the voice
 * SDK's callbacks on to a single ChannelListener, and polls the server for remaining time. login
 * registers the SDK listener and joins on a background thread. SDK errors queue a reconnect that
 * calls login again with the stored channelId. startTicking begins a loop on the handler that
 * requests a tick for roomId, stores the reply in remainingTime and reschedules while the app is
 * in the foreground. logout stops talking, drops a queued reconnect and leaves the channel on a
 * worker thread.
 */
package com.mellatec.dafan.app.plaza;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import account.AccountManager;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.dafan.DafanApplication;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.P2pChatAPI;
import com.mellatec.dafan.core.data.TickResult;
import com.mellatec.dafan.core.data.UserInfo;

import java.util.List;
import java.util.Map;

public class VoiceChannelManager {

    public static boolean initialized = false;

    private static final int MSG_RECONNECT = 0x02;
    private static final long TICK_INTERVAL_MS = 1000 * 60;
    private static final int MSG_TICK = 0x01;

    private static volatile VoiceChannelManager instance;

    /**
     * Overwritten by each successful tick with the server's remaining time; it keeps its last
     * value once ticking stops.
     */
    public int remainingTime;

    private ChannelListener listener;

    public String channelId;
    /**
     * Set by callers, not by this class, and read on every tick request, so it must be assigned
     * before startTicking.
     */
    public int roomId;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the singleton, so
     * getInstance must first be called on a thread with a Looper, normally the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // A successful tick schedules the next one 60000 ms later, while a failed tick retries
            // at once with no delay. Either way the loop ends silently when the app is no longer
            // in the foreground.
            if (message.what ==MSG_TICK ) {
                P2pChatAPI.tick(roomId, new BaseAPI.APIRequestListener() {
                    @Override
                    public void onAPIRequestFail(Object obj, String msg) {
                        handleTickFailure(((TickResult) obj), msg);
                    }

                    @Override
                    public void onAPIRequestSuccess(Object obj) {
                        handleTickSuccess(((TickResult) obj));
                    }

                    public void handleTickSuccess(TickResult tickRet) {
                        remainingTime = tickRet.getTickInfo().getRemainTime();
                        if (isAppInForeground()) {
                            handler.sendEmptyMessageDelayed(MSG_TICK, TICK_INTERVAL_MS);
                        }
                    }
                    public void handleTickFailure(TickResult tickRet, String msg) {
                        if (isAppInForeground()) {
                            handler.sendEmptyMessage(MSG_TICK);
                        }
                    }
                });
            } else if (message.what == MSG_RECONNECT) {
                // The channel name is not used by login, so passing null is enough for a retry.
                login(channelId, null);
            }
        }
    };
    private VoiChannelAPIListener channelListener = new VoiChannelAPIListener() {
        @Override
        public void onStopTalking(final String userId) {
        }

        @Override
        public void onStartTalking(String userId) {

        }

        @Override
        public void onSilencedStateChanged(boolean silenced, String userId) {
        }

        @Override
        public void onRemoveChannelMember(String userId) {
           LogUtils.debug("devuser","onRemoveChannelMember:"+userId);
            if (listener != null) {
                listener.onMemberRemoved(userId);
            }
        }

        @Override
        public void onMuteStateChanged(boolean muted) {
        }

        @Override
        public void onJoinChannel(boolean success) {
            // Any join result, success or failure, cancels a retry still waiting from onError.
            handler.removeMessages(MSG_RECONNECT);
            if (listener != null) {
                listener.onJoinResult(success);
            }

            // Talking starts and onChannelReady fires only when the join succeeded.
            if (success) {
                voice.VoiceChannelManager.getInstance().startTalking();
                if (listener != null) {
                    listener.onChannelReady();
                }
            }
           LogUtils.debug("devuser","onJoinChannel:"+success);
        }

        @Override
        public void onGetUserNickname(Map<String, String> nicknames) {

        }

        @Override
        public void onGetChannelMember(String member) {
            LogUtils.debug("devuser","onGetChannelMember:"+member);
            if (listener != null) {
                listener.onChannelMembers(member);
            }
        }

        @Override
        public void onExitChannel(boolean success) {
           LogUtils.debug("devuser","onExitChannel:"+success);
        }

        @Override
        public void onChannelRemoved() {

        }

        @Override
        public void onExit(boolean success) {
            LogUtils.debug("devuser","nExit:"+success);
        }

        @Override
        public void notifyChannelTalkMode(TalkMode talkMode) {

        }

        @Override
        public void notifyChannelMemberTypes(
                Map<String, MemberType> memberTypeMap) {

        }

        @Override
        public void onError(ErrorType errorType) {
            LogUtils.debug("devuser","onError:"+errorType);
            // Clearing first keeps at most one reconnect queued. A burst of errors then gives a
            // single retry 1000 ms after the last error.
            if (handler.hasMessages(MSG_RECONNECT)) {
                handler.removeMessages(MSG_RECONNECT);
            }

            // retry joining the channel shortly after an error
            handler.sendEmptyMessageDelayed(MSG_RECONNECT, 1000);
        }
    };

    private VoiceChannelManager() {
    }

    /**
     * Double-checked locking. The volatile field makes sure other threads never see a partly built
     * instance.
     */
    public static VoiceChannelManager getInstance() {
        if (instance == null) {
            synchronized (VoiceChannelManager.class) {
                if (instance == null) {
                    instance = new VoiceChannelManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first task in the list is examined, even though every running task is requested. If
     * its top activity's component string contains this app's package name, the result is true. A
     * null or empty list gives false.
     */
    public boolean isAppInForeground() {
		String topActivityForMainTask = null;

		ActivityManager activityManager = (ActivityManager) DafanApplication
				.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager
				.getRunningTasks(Integer.MAX_VALUE);
		if (runningTasks != null && !runningTasks.isEmpty()) {
			topActivityForMainTask = runningTasks.get(0).topActivity
					.toString();
		}
		return (topActivityForMainTask == null) ? false
				: topActivityForMainTask.contains(DafanApplication.getInstance()
						.getPackageName());
	}

    public void cancelTicking() {
        // The null token clears every pending message, so this also cancels a reconnect queued by
        // onError, not just the tick.
        handler.removeCallbacksAndMessages(null);
    }

    public void startTicking() {
        // Each call starts its own loop, because every success reschedules a tick. Calling this
        // twice without cancelTicking doubles the polling.
        handler.sendEmptyMessage(MSG_TICK);
    }

    public void login(final String channelId, CharSequence channelName) {
        // The id is stored before the thread starts so that MSG_RECONNECT can reuse it.
        this.channelId = channelId;
        voice.VoiceChannelManager.getInstance().addListener(channelListener);

        new Thread() {

            public void run() {
                // Login info is set before joining, and restore runs after it. Any exception, such
                // as missing user info, is only printed, so no join result reaches the listener.
                try {
                    UserInfo userInfo = AccountManager.getInstance().getUserInfo();
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setUserId(userInfo.getUserId());
                    loginInfo.setNickname(userInfo.getNickName());
                    voice.VoiceChannelManager.getInstance().setLoginInfo(loginInfo);
                    voice.VoiceChannelManager.getInstance().joinChannel(VoiceChannelManager.this.channelId);
                    voice.VoiceChannelManager.getInstance().restore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void logout() {
        voice.VoiceChannelManager.getInstance().stopTalking();
        // Only the reconnect is dropped here. A running tick loop continues until cancelTicking is
        // called.
        handler.removeMessages(MSG_RECONNECT);
        new Thread() {
            public void run() {
                try {
                    // Listeners are detached before exitChannel and exit run. Throwable is caught
                    // so that a failure in any step only prints the error.
                    voice.VoiceChannelManager.getInstance().removeListener(channelListener);
                    voice.VoiceChannelManager.getInstance().removeAllListeners();
                    voice.VoiceChannelManager.getInstance().exitChannel();
                    voice.VoiceChannelManager.getInstance().exit();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Holds one listener at a time; a new one replaces the old one. Null is allowed because every
     * forward checks for it.
     */
    public void setChannelListener(ChannelListener listener) {
        this.listener = listener;
    }

    /**
     * onJoinResult is sent for each join outcome. onChannelReady is sent only after a successful
     * join, once talking has started.
     */
    public static interface ChannelListener {
        void onJoinResult(boolean ret);

        void onChannelMembers(String username);

        void onMemberRemoved(String id);

        void onChannelReady();
    }

}
