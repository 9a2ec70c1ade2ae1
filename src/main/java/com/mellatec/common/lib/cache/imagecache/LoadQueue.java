/*
 * Runs image load tasks on two background HandlerThreads, one for LocalLoadTask and one for
 * OnlineLoadTask, so each kind executes one at a time in posting order. enqueue adds a task to a
 * pending list unless one with the same key is already pending, trims the list to its newest 32
 * entries and posts the head to the matching thread. postLocal and postOnline put other runnables
 * on those same threads.
 */
package com.mellatec.common.lib.cache.imagecache;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.LinkedList;
import java.util.List;

public class LoadQueue {
    private static final int MAX_QUEUE_SIZE = 32;
    private HandlerThread localThread = new HandlerThread("local_image_load");
    private HandlerThread onlineThread = new HandlerThread("online_image_load");
    private Handler localHandler;
    private Handler onlineHandler;
    private List<LoadTask> pending = new LinkedList<LoadTask>();

    public LoadQueue() {
        super();
        localThread.start();
        onlineThread.start();
    }

    /**
     * Each call posts at most one task, the head of pending; a duplicate is not added but the head
     * is still posted, and a LoadTask of any other subclass is removed without running.
     */
    public void enqueue(LoadTask task) {
        if (task != null && !containsTask(task)) {
            pending.add(task);
        }
        trimQueue(MAX_QUEUE_SIZE);
        if (!pending.isEmpty()) {
            LoadTask runningTask = pending.remove(0);
            if (runningTask instanceof LocalLoadTask) {
                if (localHandler == null) {
                    // HandlerThread.getLooper waits until the started thread has prepared its
                    // looper, so the handler is built on a ready looper.
                    localHandler = new Handler(localThread.getLooper());
                }
                localHandler.post(runningTask);
            } else if (runningTask instanceof OnlineLoadTask) {
                if (onlineHandler == null) {
                    onlineHandler = new Handler(onlineThread.getLooper());
                }
                onlineHandler.post(runningTask);
            }
        }
    }

    /**
     * localHandler and onlineHandler are created lazily, by enqueue or by the first post of that
     * type.
     */
    public void postLocal(Runnable r) {
        if (r != null) {
            if (localHandler == null) {
                localHandler = new Handler(localThread.getLooper());
            }
            localHandler.post(r);
        }
    }

    public void postOnline(Runnable r) {
        if (r != null) {
            if (onlineHandler == null) {
                onlineHandler = new Handler(onlineThread.getLooper());
            }
            onlineHandler.post(r);
        }
    }

    /**
     * Removes the oldest entries at the front: with 35 pending and maxSize 32, the first 3 are
     * dropped.
     */
    private void trimQueue(int maxSize) {
        assert maxSize > 0;
        int size = pending.size();
        if (size > maxSize) {
            pending.removeAll(pending.subList(0, size - maxSize));
        }
    }

    /**
     * Keys are hash codes of buildKey strings, so tasks for the same file name and size count as
     * duplicates, as would different keys with colliding hashes; tasks already posted are not
     * checked.
     */
    private boolean containsTask(LoadTask task) {
        assert task != null;
        boolean contains = false;
        for (LoadTask t : pending) {
            if (t != null && task.getKey() == t.getKey()) {
                contains = true;
                break;
            }
        }
        return contains;
    }
}
