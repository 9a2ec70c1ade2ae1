/*
 * Holds one social service per process, created lazily through getInstance, plus a WeChat handler
 * whose title is used for WeChat friend shares. Both share methods set the target URL on the
 * caller's image and then go through share. That method writes the text and the image into the
 * shared service before posting, so the service keeps whatever content was set last.
 */
package app.share;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;

/**
 * 分享：一个应用共用一个分享服务，登录也走这个服务。
 */
public class ShareHelper {
    private static final String DESCRIPTOR = "com.umeng.share";

    private static ShareHelper instance;

    private UMSocialService socialService = new UMSocialService(DESCRIPTOR);

    /**
     * 微信好友分享的标题在这里设置
     */
    private UMWXHandler weixinSessionController = new UMWXHandler();

    public static ShareHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ShareHelper.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating an instance.
                if (instance == null) {
                    instance = new ShareHelper();
                }
            }
        }
        return instance;
    }

    private ShareHelper() {}

    public UMSocialService getSocialService() {
        return socialService;
    }

    public UMWXHandler getWeixinSessionController() {
        return weixinSessionController;
    }

    /**
     * 分享文字和图片，url 为分享链接
     */
    public void shareWithImage(Activity activity, String text, UMImage image, String url, SHARE_MEDIA platform, SnsPostListener listener) {
        image.setTargetUrl(url);
        share(activity, text, image, platform, listener);
    }

    /**
     * 带标题的分享（微信好友、QQ好友）：微信好友的标题取自 getWeixinSessionController()
     */
    public void shareTitledImage(Activity activity, String url, String text, UMImage image, SHARE_MEDIA platform, SnsPostListener listener) {
        image.setTargetUrl(url);
        if (platform == SHARE_MEDIA.WEIXIN) {
            // Only WEIXIN gets a title here; other platforms post with whatever title the image
            // already has.
            image.setTitle(weixinSessionController.getTitle());
        }
        share(activity, text, image, platform, listener);
    }

    private void share(Activity activity, String text, UMImage image, SHARE_MEDIA platform, SnsPostListener listener) {
        // Content and media are set on the shared service first, since postShare sends what the
        // service holds.
        socialService.setShareContent(text);
        socialService.setShareMedia(image);
        socialService.postShare(activity, platform, listener);
    }
}
