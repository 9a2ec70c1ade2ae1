/*
 * Runs a third-party login in two steps on one social service shared with ShareHelper: OAuth
 * authorisation first, then a profile fetch for the same platform. The access token from the first
 * step and the profile map from the second are merged into a UserInfo2. That object reaches the
 * LoginListener only when the profile fetch succeeds; otherwise the listener is not called.
 */
package app.share;

import android.app.Activity;
import android.os.Bundle;

import com.mellatec.dafan.core.api.AccountAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;

import java.util.Map;

/**
 * 第三方登录：先授权，再取用户资料，两者合成 UserInfo2 交给 LoginListener
 */
public class LoginHelper {
    private UMSocialService socialService;

    public LoginHelper(Activity activity) {
        // Taking the service from the ShareHelper singleton means login and sharing work on one
        // service instance.
        socialService = ShareHelper.getInstance(activity).getSocialService();
    }

    public UMSocialService getSocialService() {
        return socialService;
    }

    public void login(final Activity activity, final SHARE_MEDIA platform, final LoginListener listener) {
        socialService.doOauthVerify(activity, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {

            }

            @Override
            public void onComplete(Bundle value, final SHARE_MEDIA platform) {
                // The token is read here because the profile callback gets only the map; this
                // final variable carries it into UserInfo2.
                final String token = value.getString("access_token");
                socialService.getPlatformInfo(activity, platform, new UMDataListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(int status, Map<String, Object> info) {
                        // 200 为取到资料
                        if (status == 200 && info != null) {
                            // Any other status, or a null map, ends the login silently, with no
                            // listener call.
                            listener.onUserInfo(new UserInfo2(platform, info, token));
                        }
                    }
                });
            }
        });
    }

    public interface LoginListener {
        void onUserInfo(UserInfo2 info);
    }

    /**
     * 第三方账号资料，平台为 AccountAPI 的 SNS_TYPE_*
     */
    public static class UserInfo2 {
        private String openId;
        private int platform;
        private int gender;
        private String avatarUrl;
        private String nickname;
        private String token;

        UserInfo2(SHARE_MEDIA media, Map<String, Object> info, String token) {
            // A missing uid gives the text "null", because String.valueOf takes the Object
            // overload.
            this.openId = String.valueOf(info.get("uid"));
            // QQ and SINA get their own types; every other media, not only WEIXIN, becomes
            // SNS_TYPE_WEIXIN.
            this.platform = media == SHARE_MEDIA.QQ ? AccountAPI.SNS_TYPE_QQ : media == SHARE_MEDIA.SINA ? AccountAPI.SNS_TYPE_SINA : AccountAPI.SNS_TYPE_WEIXIN;
            this.gender = parseGender(info.get("gender"));
            this.avatarUrl = (String) info.get("profile_image_url");
            this.nickname = (String) info.get("screen_name");
            this.token = token;
        }

        /**
         * Accepts a number or numeric text: Double 1.0 gives 1, and " 2 " gives 2 after trimming.
         * Null, or text such as "m", gives 0.
         */
        private static int parseGender(Object value) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            if (value != null) {
                try {
                    return Integer.parseInt(value.toString().trim());
                } catch (NumberFormatException e) {
                    // 非数字文本，保持默认值
                }
            }
            return 0;
        }

        public String getOpenId() {
            return openId;
        }

        public int getPlatform() {
            return platform;
        }

        public int getGender() {
            return gender;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getNickname() {
            return nickname;
        }

        public String getToken() {
            return token;
        }
    }
}
