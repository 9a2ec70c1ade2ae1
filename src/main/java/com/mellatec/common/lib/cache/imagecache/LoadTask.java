/*
 * Base for image load jobs run on a LoadQueue thread: run hands the stored task info and listener
 * to the subclass's execute. The key is the hash code of ImageCache.buildKey for the task's url,
 * file name and size, and LoadQueue uses it to drop duplicate pending tasks. A null listener
 * throws in the constructor.
 */
package com.mellatec.common.lib.cache.imagecache;

import android.graphics.Bitmap;

public abstract class LoadTask implements Runnable {
    private ImageLoadTaskInfo taskInfo;
    private LoadListener listener;
    private long key;

    public LoadTask(ImageLoadTaskInfo taskInfo, LoadListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        this.taskInfo = taskInfo;
        this.listener = listener;
        this.key = ImageCache.buildKey(taskInfo.getUrl(), taskInfo.getFileName(),
                taskInfo.getWidth(), taskInfo.getHeight()).hashCode();
    }

    @Override
    public void run() {
        execute(taskInfo, listener);
    }

    public long getKey() {
        return key;
    }

    protected abstract void execute(ImageLoadTaskInfo taskInfo,
            LoadListener listener);

    public interface LoadListener {
        public void onLoaded(ImageLoadTaskInfo taskInfo, Bitmap bitmap);
    }
}
