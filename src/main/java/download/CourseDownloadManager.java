/*
 * Tracks course chapter downloads by chapter id. It combines files found in the course folder on
 * public external storage with rows in the system DownloadManager that carry the course MIME tag.
 * scanCourses runs on its own thread. It unpacks zips, marks zips and folders as completed tasks
 * and deletes .tmp files that no system download owns. It then removes successful system
 * downloads, reloads the remaining rows through syncTasks and broadcasts that the scan ended.
 * startDownload records pending tasks and hands them to DownloadService. The task map is guarded
 * by the instance lock, while unpacking takes a class-level lock.
 */
package download;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import app.async.AsyncUtils;
import com.mellatec.common.lib.utils.FileUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.ZipUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.data.ChapterInfo;
import com.mellatec.dafan.core.module.download.DownloadInfo;
import com.mellatec.dafan.core.module.download.DownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CourseDownloadManager {

    /**
     * Keys are chapter ids as text, such as "12", taken from folder names, zip names and download
     * paths; all access goes through synchronized methods.
     */
    private HashMap<String, DownloadInfo> tasks = new HashMap<String, DownloadInfo>();

    public void scanCourses(final Context context) {

        new Thread() {
            @Override
            public void run() {
                String downloadPath = Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath() + File.separator + "course/";
                File file = new File(downloadPath);
                String[] names = file.list();
                if (names != null && names.length > 0) {
                    for (String name : names) {
                        String path = downloadPath + name;
                        File item = new File(path);
                        // Checked in order: a zip file, then any name ending in .tmp, then a
                        // folder; other entries are skipped.
                        if (item.isFile() && name.endsWith(".zip")) {
                            //if zip file, unpack it first
                            unpackCourse(context, path);
                            // The key is the text before the first dot, so "12.zip" gives "12".
                            // The recorded path is the zip's own path, and the asynchronous unpack
                            // may not have finished yet.
                            int dotIndex = name.indexOf('.');
                            if (dotIndex < 0) {
                                dotIndex = name.length();
                            }
                            String basicName = name.substring(0, dotIndex);
                            markCompleted(basicName, path);
                        } else if (name.endsWith(".tmp")){
                            deleteOrphanFile(context, path);
                        } else if (item.isDirectory()) {
                            markCompleted(name, path);
                        }
                    }
                }
                // Successful rows are removed before syncTasks, so the sync sees only rows that
                // are not yet complete and does not overwrite the tasks just marked completed.
                removeCompletedDownloads(context);
                syncTasks(context);
                
                // Sent once both steps return; unpack jobs started during the scan may still be
                // running.
                context.sendBroadcast(new Intent("com.mellatec.dafan.scan_finished"));
            }
        }.start();
    }
    
    /**
     * Removes only course-tagged rows in STATUS_SUCCESSFUL. Their ids are collected while reading
     * and removed in one call after the cursor is closed.
     */
    private void removeCompletedDownloads(Context context) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Query query = new Query();
        Cursor c = dm.query(query);
        ArrayList<Long> completedIds = new ArrayList<Long>();
        if (c != null) {
            while (c.moveToNext()) {
                String mimeType = c.getString(c.getColumnIndex("media_type"));
                int state = c.getInt(c.getColumnIndex("status"));
                long id = c.getLong(c.getColumnIndex("_id"));
                LogUtils.debug("devuser", "remove complete:" + id + ":" + state + ":" + mimeType);
                if ("data/dafan_course".equals(mimeType)) {
                    if (DownloadManager.STATUS_SUCCESSFUL == state) {
                        completedIds.add(id);
                    }
                }
            }
            c.close();
            if (!completedIds.isEmpty()) {
                long[] ids = new long[completedIds.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = completedIds.get(i);
                }
                dm.remove(ids);
            }
        }
    }

    public synchronized DownloadInfo getTask(String id) {
        return tasks.get(id);
    }

    /**
     * Any state other than successful counts, including failed and paused ones; an empty map gives
     * false.
     */
    public synchronized boolean hasUnfinishedTasks() {
        for (DownloadInfo info : tasks.values()) {
            if (info.getState() != DownloadManager.STATUS_SUCCESSFUL ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns how many course-tagged rows with a local file were seen. Existing DownloadInfo
     * objects are updated in place, so one already handed out by getTask shows the new state.
     * Nothing is removed from the map here.
     */
    public synchronized int syncTasks(Context context) {
        int count = 0;
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Query query = new Query();
        Cursor c = dm.query(query);
        if (c != null) {
            while (c.moveToNext()) {
                String localFile = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                String mimeType = c.getString(c.getColumnIndex("media_type"));
                int state = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                if ("data/dafan_course".equals(mimeType) && !TextUtils.isEmpty(localFile)) {
                    // Text between the last '/' and the first '.' after it, so "/x/dafan/course/12.zip.tmp"
                    // gives "12", the same key startDownload uses.
                    String key = localFile.substring(localFile.lastIndexOf('/') + 1, localFile.indexOf('.', localFile.lastIndexOf('/')));

                    DownloadInfo dInfo;
                    if (tasks.containsKey(key)) {
                        dInfo = tasks.get(key);
                    } else {
                        dInfo = new DownloadInfo();
                        tasks.put(key, dInfo);
                    }
                    dInfo.setId(id);
                    dInfo.setLocalPath(localFile);
                    dInfo.setMimeType(mimeType);
                    dInfo.setState(state);
                    dInfo.setDescription(c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)));
                    dInfo.setDownloadedSize(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                    dInfo.setUrl(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
                    dInfo.setFileSize(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                    count++;
                }
            }
            c.close();
        }
        return count;
    }

    /**
     * Deletes the file only when no system download row has exactly this local path; if the query
     * returns null, nothing is deleted.
     */
    private void deleteOrphanFile(Context context, String localPath) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Query query = new Query();
        Cursor c = dm.query(query);
        if (c != null) {
            boolean exists = false;
            while (c.moveToNext()) {
                String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                if (!TextUtils.isEmpty(path) && path.equals(localPath)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                new File(localPath).delete();
            }
            c.close();
        }
    }

    /**
     * Adds a task, or updates an existing one, as successful with the given path; the other fields
     * of an existing task are kept.
     */
    public synchronized void markCompleted(String name, String localPath) {
        if (tasks.containsKey(name)) {
            DownloadInfo info = tasks.get(name);
            info.setState(DownloadManager.STATUS_SUCCESSFUL);
            info.setLocalPath(localPath);
        } else {
            DownloadInfo info = new DownloadInfo();
            info.setState(DownloadManager.STATUS_SUCCESSFUL);
            info.setLocalPath(localPath);
            tasks.put(name, info);
        }
    }

    /**
     * Removes every system row whose local file equals localPath, so a restarted download does not
     * leave an older row that syncTasks would map to the same key.
     */
    private void removeDownloadEntry(Context context, String localPath) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Query query = new Query();
        Cursor c = dm.query(query);
        if (c != null) {
            while (c.moveToNext()) {
                String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                if (!TextUtils.isEmpty(path) && path.equals(localPath)) {
                    dm.remove(id);
                }
            }
            c.close();
        }
    }

    public synchronized void startDownload(Context context, ChapterInfo chapter) {
        // Does nothing for a null chapter, an empty URL, or an id already in tasks in any state,
        // completed included; only clearTasks empties the map and allows a repeat.
        if (chapter == null || TextUtils.isEmpty(chapter.getDownloadUrl())) {
            return;
        }
        if (tasks.containsKey(String.valueOf(chapter.getId()))) {
            return;
        }
        // Relative to the public folder passed separately. For chapter 12 this is
        // "course/12.zip.tmp", which syncTasks turns back into the key "12".
        String localPath = "course/" + chapter.getId() + ".zip.tmp";

        // The absolute path is built the same way so that it equals the COLUMN_LOCAL_FILENAME of
        // an earlier download.
        removeDownloadEntry(context, Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath() + File.separator + localPath);

        DownloadInfo info = new DownloadInfo(chapter.getDownloadUrl(), context.getString(R.string.app_name), chapter.getContent(),
                "dafan", localPath, "data/dafan_course");
        // The task is stored only after the service call, and a second call for the same chapter
        // then returns early.
        info.setState(DownloadManager.STATUS_PENDING);
        DownloadService.startDownload(context, info);
        tasks.put(String.valueOf(chapter.getId()), info);
    }

    public synchronized void clearTasks() {
        tasks.clear();
    }

    /**
     * Runs through AsyncUtils. Locking on the class lets only one unpack run at a time, and this
     * lock is separate from the instance lock that guards tasks.
     */
    public static void unpackCourse(final Context context, final String path) {
        AsyncUtils.runAsync(new Runnable() {

            @Override
            public void run() {
                synchronized (CourseDownloadManager.class) {
                    File file;
                    try {
                        file = new File(path);
                        // The output folder sits beside the zip and is named by
                        // FileUtils.getFileNameWithoutExtension.
                        String newPath = file.getParent() + File.separator + FileUtils.getFileNameWithoutExtension(path);
                        ZipUtils.unzip(new FileInputStream(path), newPath);
                        // The zip is deleted only after unzip returns. Any exception is printed,
                        // keeps the zip and sends no broadcast.
                        file.delete();

                        context.sendBroadcast(new Intent("com.mellatec.dafan.unpack_finished").putExtra(
                                "com.mellatec.dafan.local_path", newPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * True when either the zip or the unpacked folder exists, so a course counts as downloaded
     * even before its zip is unpacked.
     */
    public static boolean isCourseDownloaded(int courseId) {
        File file = new File(Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath() + File.separator + "course/"
                + courseId + ".zip");
        File folder = new File(Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath() + File.separator + "course/"
                + courseId);
        return file.exists() || (folder.exists() && folder.isDirectory()) ;
    }
    
    /**
     * Looks for "<index>.mp3" inside the unpacked course folder. getAudioPath builds the same
     * path, so course 12 with index 3 gives ".../course/12/3.mp3".
     */
    public static boolean hasAudioFile(int courseId, int index) {
        File file = new File(Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath() + File.separator + "course/"
                + courseId + File.separator + index + ".mp3");
        return file.exists();
    }
    
    public static String getAudioPath(int courseId, int index) {
        return Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath() + File.separator + "course/"
                + courseId + File.separator + index + ".mp3";
    }
}
