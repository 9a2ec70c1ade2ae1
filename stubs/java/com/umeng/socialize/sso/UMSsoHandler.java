// Stand-in for the Umeng social SDK (com.umeng.socialize.sso.UMSsoHandler).
package com.umeng.socialize.sso;

import android.content.Intent;

/**
 * Takes the result of a platform's sign-in activity.
 */
public abstract class UMSsoHandler {

    public abstract void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
