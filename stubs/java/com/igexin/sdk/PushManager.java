// Stand-in for the Getui push SDK (com.igexin.sdk.PushManager).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;
import java.util.UUID;

/**
 * Push without the Getui servers. initialize gives this device its client id, derived from the
 * device id and the package, and hands it to the app; deliver hands the app a message's payload.
 * Both reach the app as the broadcast "com.igexin.sdk.action.PUSH" with the int extra "action":
 * 10002 with the string "clientid", 10001 with the bytes "payload" and the strings "taskid" and
 * "messageid". Messages arriving in the silent hours are held until those hours end.
 */
public class PushManager {
    private static final String TAG = "PushManager";

    private static final String ACTION_PUSH = "com.igexin.sdk.action.PUSH";

    private static final int ACTION_GET_MSG_DATA = 10001;
    private static final int ACTION_GET_CLIENTID = 10002;

    private static PushManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String clientId;
    private int silentBeginHour;
    private int silentDuration;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    private PushManager() {}

    public void initialize(final Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        clientId = UUID.nameUUIDFromBytes((deviceId + "/" + context.getPackageName()).getBytes()).toString().replace("-", "");
        Log.i(TAG, "client id " + clientId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = newPushIntent(context);
                intent.putExtra("action", ACTION_GET_CLIENTID);
                intent.putExtra("clientid", clientId);
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * No message is shown during duration hours from beginHour (0-23) on; 0 hours turns this off.
     */
    public void setSilentTime(Context context, int beginHour, int duration) {
        silentBeginHour = beginHour;
        silentDuration = duration;
    }

    /**
     * A message pushed to this device: the broadcast goes out now, or when the silent hours end.
     */
    public void deliver(final Context context, final byte[] payload) {
        final String taskId = UUID.randomUUID().toString();
        final String messageId = UUID.randomUUID().toString();
        Runnable send = new Runnable() {
            @Override
            public void run() {
                Intent intent = newPushIntent(context);
                intent.putExtra("action", ACTION_GET_MSG_DATA);
                intent.putExtra("payload", payload);
                intent.putExtra("taskid", taskId);
                intent.putExtra("messageid", messageId);
                context.sendBroadcast(intent);
            }
        };
        handler.postDelayed(send, millisUntilSilenceEnds());
    }

    private long millisUntilSilenceEnds() {
        if (silentDuration <= 0) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        Calendar end = (Calendar) now.clone();
        end.set(Calendar.HOUR_OF_DAY, silentBeginHour);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        if (end.after(now)) {
            end.add(Calendar.DAY_OF_MONTH, -1);
        }
        end.add(Calendar.HOUR_OF_DAY, silentDuration);
        return Math.max(0, end.getTimeInMillis() - now.getTimeInMillis());
    }

    private static Intent newPushIntent(Context context) {
        Intent intent = new Intent(ACTION_PUSH);
        intent.setPackage(context.getPackageName());
        return intent;
    }
}
