// Stand-in for the Umeng social SDK (com.umeng.socialize.bean.SocializeConfig).
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Settings of a social service.
 */
public class SocializeConfig {

    /**
     * The handler waiting for the result of the sign-in activity started with this request code.
     * The stand-in signs in without starting another app, so no request code is ever its own and
     * the answer is always null.
     */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
