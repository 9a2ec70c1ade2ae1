/*
 * Downloads the url to the task's file path, then decodes that file as LocalLoadTask does and
 * reports the bitmap or null through the listener. The downloaded file is left at that path, so
 * later local loads of the same image find it.
 */
package com.mellatec.common.lib.cache.imagecache;

import android.graphics.Bitmap;

import com.mellatec.common.lib.utils.BitmapUtils;
import com.mellatec.common.lib.utils.FileDownloader;
import com.mellatec.common.lib.utils.FileUtils;

public class OnlineLoadTask extends LoadTask {

    public OnlineLoadTask(ImageLoadTaskInfo taskInfo, LoadListener listener) {
        super(taskInfo, listener);
    }

    @Override
    protected void execute(ImageLoadTaskInfo taskInfo, LoadListener listener) {
        String filePath = taskInfo.getFilePath();
        // A failed download, a file missing after download, or two failed decodes each report
        // null, and the listener is called exactly once on every path.
        if (FileDownloader.downloadFile(taskInfo.getUrl(), filePath)) {
            if (FileUtils.fileExists(filePath)) {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapUtils.decodeSampled(filePath,
                            taskInfo.getWidth(), taskInfo.getHeight());
                } catch (Throwable e) {
                    // retry at half the requested size
                    try {
                        // The halved size is kept in taskInfo, so the listener sees it; e.g. 1080
                        // x 720 retries at 540 x 360.
                        taskInfo.setWidth(taskInfo.getWidth() / 2);
                        taskInfo.setHeight(taskInfo.getHeight() / 2);
                        bitmap = BitmapUtils.decodeSampled(filePath,
                                taskInfo.getWidth(), taskInfo.getHeight());
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                } finally {
                    listener.onLoaded(taskInfo, bitmap);
                }
            } else {
                listener.onLoaded(taskInfo, null);
            }
        } else {
            listener.onLoaded(taskInfo, null);
        }

    }

}
