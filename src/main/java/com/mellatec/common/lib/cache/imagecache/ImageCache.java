/*
 * Keeps decoded bitmaps in a process-wide memory cache and loads missing ones on background
 * threads, first from a file under the cache directory and, for the url form of loadBitmap, then
 * by download. Memory keys combine a file name, taken as given or hashed from the url, with the
 * requested size, while the file on disk is named by the file name alone. Loads go through
 * LoadQueue as LocalLoadTask or OnlineLoadTask, whose listeners post back to the main thread to
 * store the bitmap and call LoadCallback. init must run before any method that needs the cache
 * directory.
 */
package com.mellatec.common.lib.cache.imagecache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.mellatec.common.lib.utils.BitmapUtils;
import com.mellatec.common.lib.utils.FileUtils;
import com.mellatec.common.lib.utils.HashUtils;
import com.mellatec.common.lib.utils.LogUtils;

import java.io.File;

public class ImageCache {
    private static final String TAG = "ImageCache";

    /**
     * A quarter of the maximum heap in kilobytes, because sizeOf also measures in kilobytes; with
     * a 256 MB heap this is 268435456 / 1024 / 4 = 65536.
     */
    private static final int CACHE_SIZE_KB = Math.round(Runtime.getRuntime().maxMemory() / 1024 / 4);
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance; the
     * lock is taken only while no instance exists.
     */
    private static volatile ImageCache instance = null;
    private LoadQueue loadQueue;
    private Handler mainHandler;
    private File cacheDir;
    private LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(CACHE_SIZE_KB) {

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return sizeOfBitmap(key, value);
        }

        // Integer division by 1024 means a bitmap under 1 KB counts as 0, and a 1000 x 1000
        // ARGB_8888 bitmap of 4,000,000 bytes counts as 3906.
        protected int sizeOfBitmap(String key, Bitmap value) {
            return BitmapUtils.getByteCount(value) / 1024;
        }
    };

    private ImageCache() {
        // Every load result is stored and handed to its callback through this main-thread handler.
        mainHandler = new Handler(Looper.getMainLooper());
        loadQueue = new LoadQueue();
    }

    public static ImageCache getInstance() {
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) {
                    instance = new ImageCache();
                }
            }
        }
        return instance;
    }

    /**
     * A null directory from FileUtils falls back to a File with an empty path. The .nomedia file
     * keeps Android's media scanner from indexing the cached images.
     */
    public void init(String cachePath) {
        cacheDir = FileUtils.getDirectory(cachePath);
        if (cacheDir == null) {
            cacheDir = new File("");
        }
        FileUtils.createFile(cacheDir.getAbsolutePath() + File.separator
                + ".nomedia");
    }

    /**
     * Throws until init has set cacheDir.
     */
    private void checkInitialized() {
        if (cacheDir == null) {
            throw new NullPointerException(
            "make sure you had execute init(String path) before working");
        }
    }

    public File getCacheDir() {
        checkInitialized();
        return cacheDir;
    }

    public String getCachePath() {
        checkInitialized();
        return cacheDir.getAbsolutePath();
    }

    public void clearAll() {
        // Every memory-cache access in this class locks memoryCache, since callers' threads and
        // main-thread listeners both touch it.
        synchronized (memoryCache) {
            memoryCache.evictAll();
        }
        // Also deletes the files on disk, so it needs init to have run.
        FileUtils.deleteDir(getCacheDir());
    }

    public void clearMemory() {
        synchronized (memoryCache) {
            memoryCache.evictAll();
        }
    }

    /**
     * The disk path ignores width and height, so this deletes the file shared by every cached size
     * of the image, while only this one size is removed from memory.
     */
    public void removeCache(String url, String fileName, int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("width and height must be >= 0");
        }
        synchronized (memoryCache) {
            memoryCache.remove(buildKey(url, fileName, width, height));
        }
        FileUtils.deleteFile(buildFilePath(url, getCachePath(), fileName));
    }

    public void removeFromMemory(String url, String fileName, int width,
            int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("width and height must be >= 0");
        }
        synchronized (memoryCache) {
            memoryCache.remove(buildKey(url, fileName, width, height));
        }
    }

    /**
     * Exceptions from put, such as the NullPointerException LruCache throws for a null bitmap, are
     * printed and swallowed.
     */
    public void putBitmap(String url, String fileName, int width, int height,
            Bitmap bitmap) {
        try {
            synchronized (memoryCache) {
                memoryCache.put(buildKey(url, fileName, width, height), bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on a miss; a returned bitmap may already be recycled, which the loadBitmap
     * methods check before using it.
     */
    public Bitmap getBitmap(String url, String fileName, int width, int height) {
        synchronized (memoryCache) {
            return memoryCache.get(buildKey(url, fileName, width, height));
        }
    }

    /**
     * The key is the resolved file name, an underscore, then the width and height as decimal digits
     * separated by "x", e.g. ("abc", 12, 34) gives "abc_12x34". A size of 0 is accepted.
     */
    public static String buildKey(String url, String fileName, int width,
            int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("width and height must be > 0");
        }
        if (url == null && fileName == null) {
            throw new IllegalArgumentException(
            "either url or fileName must be not null");
        }
        return resolveFileName(url, fileName) + "_" + width + "x" + height;
    }

    /**
     * When fileName is empty the url's hash is used instead, and an empty or null hash becomes the
     * empty string, so the result is never null.
     */
    public static String resolveFileName(String url, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            fileName = HashUtils.StringHasher.hash(url);
            fileName = TextUtils.isEmpty(fileName) ? "" : fileName;
        }
        return fileName;
    }

    /**
     * A separator is inserted only when cacheDir lacks one, so both "/a/cache" and "/a/cache/"
     * with fileName "x.jpg" give "/a/cache/x.jpg".
     */
    public static String buildFilePath(String url, String cacheDir,
            String fileName) {
        if (url == null && fileName == null) {
            throw new IllegalArgumentException(
            "either url or fileName must be not null");
        }
        if (TextUtils.isEmpty(cacheDir)) {
            throw new IllegalArgumentException(
                    "cacheDir should not be blank string or null");
        }
        StringBuilder builder = new StringBuilder();
        if (!cacheDir.endsWith(File.separator)) {
            builder.append(cacheDir);
            builder.append(File.separator);
        } else {
            builder.append(cacheDir);
        }
        builder.append(resolveFileName(url, fileName));
        return builder.toString();
    }

    /**
     * Local-only variant: the key and the task both use the file name taken from url with a null
     * url, and the directory taken from url, so it needs no init and never downloads. A live
     * cached bitmap is delivered synchronously on the caller's thread; otherwise the callback runs
     * later on the main thread, with null if the file is missing or cannot be decoded.
     */
    public void loadBitmap(final String url, final int callerWidth,
            final int callerHeight, final LoadCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callBack should not be null");
        }
        Bitmap bitmap = null;
        synchronized (memoryCache) {
            bitmap = memoryCache.get(buildKey(null,
                    FileUtils.getFileNameFromUrl(url), callerWidth,
                    callerHeight));
        }
        // A recycled bitmap is treated as a miss and loaded again.
        if (bitmap != null && !bitmap.isRecycled()) {
            callback.onBitmapLoaded(new ImageLoadTaskInfo(null,
                    FileUtils.getCacheDirFromUrl(url),
                    FileUtils.getFileNameFromUrl(url), callerWidth,
                    callerHeight), bitmap);
        } else {
            loadQueue.enqueue(new LocalLoadTask(new ImageLoadTaskInfo(null,
                    FileUtils.getCacheDirFromUrl(url),
                    FileUtils.getFileNameFromUrl(url), callerWidth,
                    callerHeight), new LoadTask.LoadListener() {

                        @Override
                        public void onLoaded(
                                final ImageLoadTaskInfo taskInfo,

                                final Bitmap bitmap) {
                            // Stored under callerWidth and callerHeight even when the task halved
                            // its size on a retry, so the next call with the same arguments finds
                            // it.
                            if (bitmap != null) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        LogUtils.debug(TAG,
                                                "image from local");
                                        try {
                                            synchronized (memoryCache) {
                                                memoryCache
                                                .put(buildKey(
                                                        taskInfo.getUrl(),
                                                        taskInfo.getFileName(),
                                                        callerWidth,
                                                        callerHeight),
                                                        bitmap);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        callback.onBitmapLoaded(taskInfo,
                                                bitmap);
                                    }
                                });
                            } else {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        callback.onBitmapLoaded(taskInfo,
                                                bitmap);
                                    }
                                });
                            }
                        }
                    }));
        }
    }

    /**
     * Calls getCachePath first, so it throws until init has run. A memory hit is returned
     * synchronously. A miss tries the file at cacheDir plus the resolved file name, and only when
     * that yields null is the url downloaded into that same path, so later loads find the file
     * locally.
     */
    public void loadBitmap(final String url, final String fileName,
            final int callerWidth, final int callerHeight,
            final LoadCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callBack should not be null");
        }
        final String cacheDir = getCachePath();
        Bitmap bitmap = null;
        synchronized (memoryCache) {
            bitmap = memoryCache.get(buildKey(url, fileName, callerWidth,
                    callerHeight));
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            LogUtils.debug(TAG, "load bitmap from cache");
            callback.onBitmapLoaded(new ImageLoadTaskInfo(url, cacheDir,
                    fileName, callerWidth, callerHeight), bitmap);
        } else {
            loadQueue.enqueue(new LocalLoadTask(new ImageLoadTaskInfo(url,
                    cacheDir, fileName, callerWidth, callerHeight),
                    new LoadTask.LoadListener() {

                        @Override
                        public void onLoaded(
                                final ImageLoadTaskInfo taskInfo,
                                final Bitmap bitmap) {
                            if (bitmap != null) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        synchronized (memoryCache) {
                                            try {
                                                memoryCache
                                                        .put(ImageCache.buildKey(
                                                                taskInfo.getUrl(),
                                                                taskInfo.getFileName(),
                                                                callerWidth,
                                                                callerHeight),
                                                                bitmap);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        LogUtils.debug(TAG,
                                                "load bitmap from local");
                                        callback.onBitmapLoaded(taskInfo,
                                                bitmap);
                                    }
                                });
                            } else {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Enqueued from the main thread after the local attempt
                                        // reported null; the callback gets null only if the
                                        // download or its decode also fails.
                                        loadQueue
                                                .enqueue(new OnlineLoadTask(
                                                        new ImageLoadTaskInfo(
                                                                url, cacheDir,
                                                                fileName,
                                                                callerWidth,
                                                                callerHeight),
                                                                new LoadTask.LoadListener() {

                                                    @Override
                                                    public void onLoaded(
                                                            final ImageLoadTaskInfo taskInfo,
                                                            final Bitmap bitmap) {
                                                        if (bitmap != null) {
                                                            mainHandler
                                                                    .post(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            LogUtils.debug(
                                                                                    TAG,
                                                                                    "image from online");
                                                                            synchronized (memoryCache) {
                                                                                try {
                                                                                    memoryCache
                                                                                    .put(ImageCache
                                                                                            .buildKey(
                                                                                                    taskInfo.getUrl(),
                                                                                                    taskInfo.getFileName(),
                                                                                                    callerWidth,
                                                                                                    callerHeight),
                                                                                                    bitmap);
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                            callback.onBitmapLoaded(
                                                                                    taskInfo,
                                                                                    bitmap);
                                                                            LogUtils.debug(
                                                                                    TAG,
                                                                                    "load bitmap from online success");
                                                                        }
                                                                    });
                                                        } else {
                                                            mainHandler
                                                                    .post(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            callback.onBitmapLoaded(
                                                                                    taskInfo,
                                                                                    bitmap);
                                                                            LogUtils.debug(
                                                                                    TAG,
                                                                                    "load bitmap from online fail");
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                }));
                                    }
                                });
                            }
                        }
                    }));
        }
    }

    /**
     * Receives the task info and the bitmap, or null when loading failed; for loads that miss the
     * memory cache it runs on the main thread.
     */
    public interface LoadCallback {
        public void onBitmapLoaded(ImageLoadTaskInfo taskInfo, Bitmap bitmap);
    }
}
