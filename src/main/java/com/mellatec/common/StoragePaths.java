package com.mellatec.common;

import android.content.Context;

import java.io.File;

/**
 * Folders for cached images, audio clips and serialized objects. They live under the app's
 * external files folder, or its internal one when no external storage is there. The folders are
 * not created here; callers create them (FileUtils.getDirectory).
 */
public class StoragePaths {

    private static final String IMAGE_DIR = "image";
    private static final String AUDIO_DIR = "audio";
    private static final String OBJECT_DIR = "object";

    public static String getImageDirPath(Context context) {
        return getRootPath(context) + File.separator + IMAGE_DIR;
    }

    public static String getAudioDirPath(Context context) {
        return getRootPath(context) + File.separator + AUDIO_DIR;
    }

    public static String getObjectDirPath(Context context) {
        return getRootPath(context) + File.separator + OBJECT_DIR;
    }

    private static String getRootPath(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return root.getAbsolutePath();
    }
}
