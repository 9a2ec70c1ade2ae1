package com.mellatec.common.lib.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * Creates the folder and its parents when missing. Returns null for an empty path or when the
     * folder cannot be made.
     */
    public static File getDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.isDirectory() ? dir : null;
    }

    /**
     * Creates an empty file unless one is already there. Returns whether the file exists
     * afterwards.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.exists();
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * The part after the last '/', e.g. "http://host/a/b.jpg" and "/sdcard/a/b.jpg" both give
     * "b.jpg". This is also the name ImageCache keys a local image by.
     */
    public static String getFileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * The part before the last '/', e.g. "/sdcard/a/b.jpg" gives "/sdcard/a", and "" when there is
     * no '/'.
     */
    public static String getCacheDirFromUrl(String url) {
        int index = url.lastIndexOf('/');
        return index < 0 ? "" : url.substring(0, index);
    }

    /**
     * The file name without folder and extension, e.g. "/sdcard/a/lesson1.zip" gives "lesson1".
     */
    public static String getFileNameWithoutExtension(String path) {
        String name = getFileNameFromUrl(path);
        int index = name.lastIndexOf('.');
        return index < 0 ? name : name.substring(0, index);
    }
}
