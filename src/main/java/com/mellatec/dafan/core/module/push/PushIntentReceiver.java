/*
 * Handles broadcasts from a push service, branching on the integer "action" extra. A message
 * broadcast (10001) keeps its payload as text in a static application field. It then brings the
 * main activity up, unless the payload is a peer-to-peer chat and the voice channel manager is
 * initialized. A client ID broadcast (10002) saves the ID in preferences. It re-registers the ID
 * with the server for the current user at most once per rebind interval, and stamps the time only
 * when the bind succeeds.
 */
package com.mellatec.dafan.core.module.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import account.AccountManager;
import com.mellatec.common.lib.utils.JsonUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.dafan.DafanActivity;
import com.mellatec.dafan.DafanApplication;
import com.mellatec.dafan.app.plaza.VoiceChannelManager;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.PushAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.PushData;

import prefs.PreferenceStore;

/**
 * 推送消息
 */
public class PushIntentReceiver extends BroadcastReceiver {
    /**
     * 客户端 ID 重新绑定周期
     */
    private static final long REBIND_INTERVAL_MS = 24 * 60 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing action extra reads as 0, which lands in the default branch and does nothing.
        int action = bundle.getInt("action");
        LogUtils.debug("liuxiaoming", intent.getAction() + ":" + action);
        switch (action) {
            case 10001:
                // 收到推送消息，打开该应用
                byte[] payload = bundle.getByteArray("payload");
                bundle.getString("taskid");
                bundle.getString("messageid");

                if (payload != null) {
                    // The payload is decoded with the platform default charset and overwrites any
                    // earlier stored payload; it is parsed here only to decide whether to launch.
                    DafanApplication.pushDataJson = new String(payload);
                    boolean handled = false;
                    PushData pushData = JsonUtils.fromJson(DafanApplication.pushDataJson, PushData.class);
                    // If parsing yields null, or the type differs, or the voice channel is not
                    // initialized, the app is opened.
                    if (pushData != null && pushData.getType() == PushData.TYPE_P2P_CHAT && VoiceChannelManager.initialized) {
                        // 此类消息不打开应用
                        handled = true;
                    }

                    if (!handled) {
                        // 开启该应用
                        ComponentName componentName = new ComponentName(context.getPackageName(), DafanActivity.class.getName());
                        Intent intentPush = new Intent(Intent.ACTION_MAIN);
                        intentPush.setComponent(componentName);
                        // A receiver's context has no task of its own, so starting an activity
                        // from it needs FLAG_ACTIVITY_NEW_TASK.
                        intentPush.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentPush);
                    }
                }

                break;
            case 10002:
                // 客户端 ID
                String clientId = bundle.getString("clientid");
                // The ID is saved on every broadcast, even when the bind below is skipped.
                PreferenceStore.putString("push_client_id", clientId);
                long lastPushTime = PreferenceStore.getLong("push_time", 0L);
                // push_time defaults to 0, so the first ID always binds; afterwards a bind runs
                // only once 86,400,000 ms (24 h) have passed since the last successful one.
                // Example: success at 10:00, new ID at 09:00 next day is 23 h later, so it is
                // skipped.
                if (System.currentTimeMillis() - lastPushTime >= REBIND_INTERVAL_MS) {
                    // 绑定客户端 ID
                    PushAPI.bindClienId(AccountManager.getInstance().getUserInfo().getUserId(), clientId, new BaseAPI.APIRequestListener() {
                        @Override
                        public void onAPIRequestSuccess(Object requestTag) {
                            onBindSucceeded((BaseData) requestTag);
                        }

                        @Override
                        public void onAPIRequestFail(Object requestTag, String errMsg) {
                            onBindFailed((BaseData) requestTag, errMsg);
                        }

                        public void onBindSucceeded(BaseData baseData) {
                            // Only a successful bind moves the timestamp, so after a failure the
                            // next client ID broadcast tries again.
                            PreferenceStore.putLong("push_time", System.currentTimeMillis());
                        }

                        public void onBindFailed(BaseData baseData, String errMsg) {
                        }
                    });
                }
                LogUtils.debug("liuxiaoming", "clientId:" + clientId);
                break;
            default:
                break;
        }
    }
}
