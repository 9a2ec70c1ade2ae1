/*
 * Answers two questions about the running Android release: whether it is at least API 16, and
 * whether the default locale lays text out right to left.
 */
package com.mellatec.common.lib.utils;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class CompatUtils {

    /**
     * Right-to-left layout exists only from API 17; older releases are always left-to-right.
     */
    public static boolean isRtlLayout() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Compares the SDK level with JELLY_BEAN (API 16), so it is true on level 16 and on every
     * later level.
     */
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
