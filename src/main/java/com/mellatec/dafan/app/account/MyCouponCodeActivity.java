/*
 * Shows the signed-in user's invite code, or a no-code panel when the code is empty, and fills a
 * reward hint from a startup request. The share button opens a share dialog with five handlers.
 * Each handler builds a channel-tagged link from shareUrl plus an "s" query value, then passes
 * text, an icon image and shareListener to ShareHelper. shareListener is registered with the
 * shared social service in onCreate and unregistered in onDestroy. onActivityResult hands results
 * to the matching sign-on handler so platform logins that return through this activity can
 * complete.
 */
package com.mellatec.dafan.app.account;

import app.share.ShareHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import account.AccountManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.StartupAPI;
import com.mellatec.dafan.core.data.StartupResult;
import ui.dialog.ShareDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

public class MyCouponCodeActivity extends StickActionBarActivity {

    private View noCodePanel;
    private View couponPanel;
    private TextView codeText;
    private Button shareButton;
    private TextView hintText;

    /**
     * Two %s slots: the invite code, then an amount. The share handlers here pass the code and an
     * empty string, so with code "AB12" the text ends in "邀请码AB12, 立省学费".
     */
    private static final String shareTextFormat = "妈妈再也不担心我听不懂上海话了！上海话速成班邀请码%s, 立省学费%s";

    /**
     * Both slots are %d, so the values filled in at showRewardHint must be integer types;
     * String.format throws IllegalFormatConversionException for a String or floating value there.
     * The first slot receives getInViteMoney and the second getProxyPrice.
     */
    private static final String rewardTextFormat = "您可以把它分享给朋友/同事/同学，当他们报名课程的时候，输入您提供的邀请码，可以立即减免%d元，同时您将在一个星期后得到%d元的推荐奖励";

    /**
     * One instance is registered with the social service, passed to every share call and
     * unregistered in onDestroy. Both callbacks are empty, so a post starting or finishing changes
     * nothing on this screen.
     */
    private SocializeListeners.SnsPostListener shareListener = new SocializeListeners.SnsPostListener() {
        @Override
        public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {

        }

        @Override
        public void onStart() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle("我的邀请码");

        setContentView(R.layout.my_coupon_code_layout);

        this.noCodePanel = findViewById(R.id.no_coupon_code_panel);
        this.couponPanel = findViewById(R.id.coupon_panel);
        this.codeText = (TextView)findViewById(R.id.coupon_code);
        this.shareButton = (Button)findViewById(R.id.coupon_share);
        this.hintText = (TextView)findViewById(R.id.coupon_hint);

        // INVISIBLE keeps the panel's layout space, unlike GONE; the code check below then sets
        // both panels to their final state.
        this.noCodePanel.setVisibility(View.INVISIBLE);
        // The activity itself is the click listener; onClick dispatches on view id, so this button
        // reaches the coupon_share case.
        this.shareButton.setOnClickListener(this);

        String code = AccountManager.getInstance().getUserInfo().getInviteCode();

        // TextUtils.isEmpty is true for both null and "", so either value shows the no-code panel
        // instead of the code.
        if (TextUtils.isEmpty(code)) {

            this.couponPanel.setVisibility(View.INVISIBLE);
            this.noCodePanel.setVisibility(View.VISIBLE);
        }
        else {

            this.couponPanel.setVisibility(View.VISIBLE);
            this.noCodePanel.setVisibility(View.INVISIBLE);

            this.codeText.setText(code);
        }

        // The request runs whether or not a code exists. Until the callback arrives, the hint
        // keeps its layout text.
        StartupAPI.startup(new StartupAPI.RequestCallback() {

            @Override
            public void onRequestFinished(Object result) {

                // The untyped result is cast to StartupInfo; another type would throw
                // ClassCastException here.
                showRewardHint((StartupResult.StartupInfo) result);
            }

            public void showRewardHint(StartupResult.StartupInfo info) {

                hintText.setText(String.format(rewardTextFormat, info.getInViteMoney(), info.getProxyPrice()));
            }
        });

        // Pairs with the unregisterListener call in onDestroy so the shared service drops this
        // activity's listener when it closes.
        ShareHelper.getInstance(this).getSocialService().registerListener(shareListener);
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        switch (v.getId()) {

            case R.id.coupon_share: {

                // The code is read again at click time from AccountManager rather than taken from
                // codeText.
                final String coupon = AccountManager.getInstance().getUserInfo().getInviteCode();

                new ShareDialog(this, new ShareDialog.ShareListener() {

                    @Override
                    public void onWeiboShare() {

                        // The format inserts the channel tag, so "weibo" gives shareUrl followed
                        // by "/?s=weibo"; each handler uses its own tag value.
                        String platform = String.format(shareUrl + "/?s=%s", "weibo");

                        // shareWithImage takes the activity, text, image, link, target platform
                        // and listener, in that order.
                        ShareHelper.getInstance(MyCouponCodeActivity.this).shareWithImage(MyCouponCodeActivity.this,
                                                                                          String.format(shareTextFormat, coupon, ""),
                                                                                          new UMImage(MyCouponCodeActivity.this,
                                                                                                      R.drawable.icon_share),
                                                                                          platform,
                                                                                          SHARE_MEDIA.SINA,
                                                                                          shareListener);
                    }

                    @Override
                    public void onWeixinShare() {

                        String platform = String.format(shareUrl + "/?s=%s", "weixinpyq");

                        // The listener is registered again on this path before the share is sent.
                        ShareHelper.getInstance(MyCouponCodeActivity.this).getSocialService().registerListener(shareListener);
                        ShareHelper.getInstance(MyCouponCodeActivity.this)
                                   .shareWithImage(MyCouponCodeActivity.this,
                                                   String.format("上海话在线学习速成班邀请码%s，立省学费", coupon),
                                                   new UMImage(MyCouponCodeActivity.this, R.drawable.icon_share),
                                                   platform,
                                                   SHARE_MEDIA.WEIXIN_CIRCLE,
                                                   shareListener);
                    }

                    @Override
                    public void onWeixinFriendShare() {

                        String platform = String.format(shareUrl + "/?s=%s", "weixinhaoyou");

                        ShareHelper.getInstance(MyCouponCodeActivity.this).getSocialService().registerListener(shareListener);
                        // Sets the title for WeChat session shares. shareTitledImage below takes
                        // the link before the text, unlike shareWithImage.
                        ShareHelper.getInstance(MyCouponCodeActivity.this).getWeixinSessionController().setTitle("方言课堂");
                        // The format string has one %s, so String.format uses the code and ignores
                        // the extra "" argument.
                        ShareHelper.getInstance(MyCouponCodeActivity.this)
                                   .shareTitledImage(MyCouponCodeActivity.this,
                                                     platform,
                                                     String.format("上海话在线学习速成班邀请码%s，立省学费", coupon, ""),
                                                     new UMImage(MyCouponCodeActivity.this, R.drawable.icon_share),
                                                     SHARE_MEDIA.WEIXIN,
                                                     shareListener);

                    }

                    @Override
                    public void onQzoneShare() {

                        String platform = String.format(shareUrl + "/?s=%s", "qqkongjian");

                        ShareHelper.getInstance(MyCouponCodeActivity.this)
                                   .shareWithImage(MyCouponCodeActivity.this,
                                                   String.format(shareTextFormat, coupon, ""),
                                                   new UMImage(MyCouponCodeActivity.this, R.drawable.icon_share),
                                                   platform,
                                                   SHARE_MEDIA.QZONE,
                                                   shareListener);
                    }

                    @Override
                    public void onQqFriendShare() {

                        String platform = String.format(shareUrl + "/?s=%s", "qqhaoyou");

                        // The QQ web site is set to the bare shareUrl, while the link passed to
                        // the share carries the qqhaoyou tag.
                        ShareHelper.getInstance(MyCouponCodeActivity.this).getSocialService().setAppWebSite(SHARE_MEDIA.QQ, shareUrl);
                        ShareHelper.getInstance(MyCouponCodeActivity.this)
                                   .shareTitledImage(MyCouponCodeActivity.this,
                                                     platform,
                                                     String.format("邀请码%s", coupon, ""),
                                                     new UMImage(MyCouponCodeActivity.this, R.drawable.icon_share),
                                                     SHARE_MEDIA.QQ,
                                                     shareListener);
                    }
                }).show();
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Unregistered after super.onDestroy so the shared service stops holding this activity's
        // listener.
        ShareHelper.getInstance(this).getSocialService().unregisterListener(shareListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The handler is looked up by request code; the null check lets results that match no
        // sign-on handler pass without action.
        UMSsoHandler ssoHandler = ShareHelper.getInstance(this).getSocialService().getConfig().getSsoHandler(requestCode);

        if (ssoHandler != null) {

            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private static final String shareUrl = "http://www.learnsite.example";

    /**
     * Starts with no extras; the screen reads everything from AccountManager and the startup
     * request.
     */
    public static void start(Context context) {

        context.startActivity(new Intent(context, MyCouponCodeActivity.class));
    }
}
