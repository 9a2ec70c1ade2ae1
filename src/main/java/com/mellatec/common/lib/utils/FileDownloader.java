package com.mellatec.common.lib.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    private static final int TIMEOUT_MS = 15000;
    private static final String TEMP_SUFFIX = ".tmp";

    /**
     * Blocks while it downloads, so it must not run on the main thread. The body goes to a temp
     * file beside the target, which replaces the target only once the whole body has arrived, so
     * an interrupted download never leaves a partial file at the path. Returns false on any
     * failure.
     */
    public static boolean downloadFile(String url, String path) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        File target = new File(path);
        File temp = new File(path + TEMP_SUFFIX);
        boolean success = false;
        try {
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            out = null;
            target.delete();
            success = temp.renameTo(target);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.close(in);
            StreamUtils.close(out);
            if (connection != null) {
                connection.disconnect();
            }
            if (!success) {
                temp.delete();
            }
        }
        return success;
    }
}
