// Stand-in for the Umeng social SDK (com.umeng.socialize.bean.SHARE_MEDIA).
package com.umeng.socialize.bean;

/**
 * The platforms a share or a sign-in goes to.
 */
public enum SHARE_MEDIA {
    SINA, TENCENT, QZONE, QQ, WEIXIN, WEIXIN_CIRCLE
}
