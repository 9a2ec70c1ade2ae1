package com.mellatec.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Identity of this install, sent with every request: appId identifies the device and appName is
 * the version name shown to users.
 */
public class AppInfo {

    public static String appId;
    public static String appName;

    public static void init(Context context) {
        appId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            appName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
