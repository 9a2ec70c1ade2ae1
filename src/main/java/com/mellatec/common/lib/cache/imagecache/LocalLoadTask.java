/*
 * Decodes an existing image file at the task's path into a bitmap sized for the request and
 * reports it through the listener, with null when the file is missing or both decode attempts
 * fail.
 */
package com.mellatec.common.lib.cache.imagecache;

import android.graphics.Bitmap;

import com.mellatec.common.lib.utils.BitmapUtils;
import com.mellatec.common.lib.utils.FileUtils;

public class LocalLoadTask extends LoadTask {

    public LocalLoadTask(ImageLoadTaskInfo taskInfo, LoadListener listener) {
        super(taskInfo, listener);
    }

    @Override
    protected void execute(ImageLoadTaskInfo taskInfo, LoadListener listener) {
        String filePath = taskInfo.getFilePath();
        if (FileUtils.fileExists(filePath)) {
            Bitmap bitmap = null;
            // Any Throwable, including OutOfMemoryError, triggers one retry at half size, e.g. 800
            // x 600 becomes 400 x 300; the halved size stays in taskInfo, which the listener
            // receives.
            try {
                bitmap = BitmapUtils.decodeSampled(filePath, taskInfo.getWidth(),
                        taskInfo.getHeight());
            } catch (Throwable e) {
                // retry at half the requested size
                try {
                    taskInfo.setWidth(taskInfo.getWidth() / 2);
                    taskInfo.setHeight(taskInfo.getHeight() / 2);
                    bitmap = BitmapUtils.decodeSampled(filePath, taskInfo.getWidth(),
                            taskInfo.getHeight());
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            } finally {
                // In finally, so the listener is called exactly once whether or not either decode
                // succeeded.
                listener.onLoaded(taskInfo, bitmap);
            }
        } else {
            listener.onLoaded(taskInfo, null);
        }
    }

}
