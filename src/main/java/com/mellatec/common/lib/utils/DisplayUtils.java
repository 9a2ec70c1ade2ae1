package com.mellatec.common.lib.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    /**
     * Side of the square avatar picked for the profile, in dp.
     */
    private static final int AVATAR_SIZE_DP = 90;

    private static DisplayMetrics displayMetrics;

    /**
     * Must be called before the other methods, which read the metrics taken here.
     */
    public static void init(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * Rounds to the nearest pixel, e.g. 30 dp at density 1.5 gives 45.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    public static int getScreenWidth() {
        return displayMetrics.widthPixels;
    }

    public static int getAvatarSize() {
        return dpToPx(AVATAR_SIZE_DP);
    }
}
