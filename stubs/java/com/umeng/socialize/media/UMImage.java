// Stand-in for the Umeng social SDK (com.umeng.socialize.media.UMImage).
package com.umeng.socialize.media;

import android.content.Context;

/**
 * The image of a share, a drawable of the app or the address of a picture, with the title and the
 * link the share card carries.
 */
public class UMImage {
    private final String source;
    private String title;
    private String targetUrl;

    public UMImage(Context context, int resId) {
        source = context.getResources().getResourceName(resId);
    }

    public UMImage(Context context, String url) {
        source = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    @Override
    public String toString() {
        return source + " (title=" + title + ", link=" + targetUrl + ")";
    }
}
