package com.mellatec.common.lib.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    private static Context appContext;

    /**
     * Must be called before showToast.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Shows a short toast; must be called on the main thread.
     */
    public static void showToast(CharSequence text) {
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }
}
