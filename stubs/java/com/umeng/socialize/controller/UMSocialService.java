// Stand-in for the Umeng social SDK (com.umeng.socialize.controller.UMSocialService).
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.SocializeClientListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.media.UMImage;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Share and sign-in through the social platforms. No platform is reached: a share is written to
 * the log and reported sent, and a sign-in hands back this device's account on the chosen
 * platform, whose uid is derived from the device id and the platform. Listeners are called on the
 * main thread, after the call returns.
 */
public class UMSocialService {
    private static final String TAG = "UMSocialService";

    private static final int STATUS_OK = 200;

    private final String descriptor;
    private final SocializeEntity entity = new SocializeEntity();
    private final SocializeConfig config = new SocializeConfig();
    private final Set<SnsPostListener> snsPostListeners = new LinkedHashSet<SnsPostListener>();
    private final Map<SHARE_MEDIA, String> appWebSites = new EnumMap<SHARE_MEDIA, String>(SHARE_MEDIA.class);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String shareContent;
    private UMImage shareImage;

    public UMSocialService(String descriptor) {
        this.descriptor = descriptor;
    }

    public void initEntity(Context context, final SocializeClientListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onComplete(STATUS_OK, entity);
            }
        });
    }

    public SocializeConfig getConfig() {
        return config;
    }

    /**
     * A registered listener hears of every share, besides the listener given to postShare.
     */
    public void registerListener(SnsPostListener listener) {
        snsPostListeners.add(listener);
    }

    public void unregisterListener(SnsPostListener listener) {
        snsPostListeners.remove(listener);
    }

    /**
     * The app's page on this platform, shown as the source of its shares.
     */
    public void setAppWebSite(SHARE_MEDIA platform, String url) {
        appWebSites.put(platform, url);
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setShareMedia(UMImage shareImage) {
        this.shareImage = shareImage;
    }

    /**
     * Sends the share content and image to the platform.
     */
    public void postShare(Context context, final SHARE_MEDIA platform, SnsPostListener listener) {
        final Set<SnsPostListener> listeners = new LinkedHashSet<SnsPostListener>(snsPostListeners);
        if (listener != null) {
            listeners.add(listener);
        }
        Log.i(TAG, descriptor + " share to " + platform + ": text=" + shareContent + ", image=" + shareImage
                + ", site=" + appWebSites.get(platform));
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SnsPostListener l : listeners) {
                    l.onStart();
                }
                for (SnsPostListener l : listeners) {
                    l.onComplete(platform, STATUS_OK, entity);
                }
            }
        });
    }

    /**
     * Signs in to the platform; the listener gets the account's "uid" and a fresh "access_token".
     */
    public void doOauthVerify(Context context, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Bundle value = new Bundle();
        value.putString("uid", accountUid(context, platform));
        value.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        Log.i(TAG, descriptor + " signed in to " + platform + " as " + value.getString("uid"));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onComplete(value, platform);
            }
        });
    }

    /**
     * The profile of this device's account on the platform.
     */
    public void getPlatformInfo(Context context, SHARE_MEDIA platform, final UMDataListener listener) {
        String uid = accountUid(context, platform);
        final Map<String, Object> info = new HashMap<String, Object>();
        info.put("uid", uid);
        info.put("screen_name", platform.name().toLowerCase() + "_" + uid.substring(0, 6));
        info.put("gender", 1);
        info.put("profile_image_url", "");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onComplete(STATUS_OK, info);
            }
        });
    }

    private static String accountUid(Context context, SHARE_MEDIA platform) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((deviceId + "/" + platform.name()).getBytes()).toString().replace("-", "");
    }
}
