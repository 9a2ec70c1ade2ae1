// Stand-in for the Umeng social SDK (com.umeng.scrshot.adapter.UMBaseAdapter).
package com.umeng.scrshot.adapter;

import android.graphics.Bitmap;

/**
 * Gives the screenshot share the picture to send.
 */
public abstract class UMBaseAdapter {

    public abstract Bitmap getBitmap();
}
