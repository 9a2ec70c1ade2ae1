// Stand-in for the Umeng social SDK (com.umeng.socialize.controller.listener.SocializeListeners).
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

import java.util.Map;

/**
 * Listeners of the social service. A status of 200 means done.
 */
public class SocializeListeners {

    /**
     * Told when a share starts and when it has been sent.
     */
    public interface SnsPostListener {
        void onStart();

        void onComplete(SHARE_MEDIA platform, int status, SocializeEntity entity);
    }

    /**
     * Told when the service's entity is being set up and when it is ready.
     */
    public interface SocializeClientListener {
        void onStart();

        void onComplete(int status, SocializeEntity entity);
    }

    /**
     * Told of a platform sign-in; the bundle carries "uid" and "access_token".
     */
    public interface UMAuthListener {
        void onStart(SHARE_MEDIA platform);

        void onComplete(Bundle value, SHARE_MEDIA platform);
    }

    /**
     * Told of a signed-in account's profile: "uid", "screen_name", "gender" (1 male, 0 female) and
     * "profile_image_url".
     */
    public interface UMDataListener {
        void onStart();

        void onComplete(int status, Map<String, Object> info);
    }
}
