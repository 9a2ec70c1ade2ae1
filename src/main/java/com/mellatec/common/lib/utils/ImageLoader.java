package com.mellatec.common.lib.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mellatec.common.lib.cache.imagecache.ImageCache;
import com.mellatec.common.lib.cache.imagecache.ImageLoadTaskInfo;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Puts images from ImageCache into ImageViews. The view shows defaultRes until the bitmap arrives.
 * A list row may be bound again before its load finishes, so a bitmap is set only if the view still
 * waits for that same image.
 */
public class ImageLoader {

    private static final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

    public static void displayImage(ImageView view, String url, int width, int height, int defaultRes) {
        displayImage(view, url, width, height, defaultRes, null);
    }

    /**
     * Loads from memory, the cache folder, or the network. The callback, when given, runs once
     * with the bitmap, or with null when the image could not be had.
     */
    public static void displayImage(ImageView view, String url, int width, int height, int defaultRes,
            ImageCache.LoadCallback callback) {
        view.setImageResource(defaultRes);
        if (TextUtils.isEmpty(url)) {
            pending.remove(view);
            if (callback != null) {
                callback.onBitmapLoaded(null, null);
            }
            return;
        }
        pending.put(view, url);
        ImageCache.getInstance().loadBitmap(url, null, width, height, new ViewCallback(view, url, callback));
    }

    /**
     * Loads a local file, from memory or disk only. Its memory key is
     * FileUtils.getFileNameFromUrl(path) with the size.
     */
    public static void loadLocalImage(ImageView view, String path, int width, int height, int defaultRes) {
        view.setImageResource(defaultRes);
        if (TextUtils.isEmpty(path)) {
            pending.remove(view);
            return;
        }
        pending.put(view, path);
        ImageCache.getInstance().loadBitmap(path, width, height, new ViewCallback(view, path, null));
    }

    private static class ViewCallback implements ImageCache.LoadCallback {
        private ImageView view;
        private String source;
        private ImageCache.LoadCallback callback;

        ViewCallback(ImageView view, String source, ImageCache.LoadCallback callback) {
            this.view = view;
            this.source = source;
            this.callback = callback;
        }

        @Override
        public void onBitmapLoaded(ImageLoadTaskInfo taskInfo, Bitmap bitmap) {
            if (bitmap != null && source.equals(pending.get(view))) {
                view.setImageBitmap(bitmap);
            }
            if (callback != null) {
                callback.onBitmapLoaded(taskInfo, bitmap);
            }
        }
    }
}
