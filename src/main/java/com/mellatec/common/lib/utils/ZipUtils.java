/*
 * Extracts a zip stream into a folder entry by entry, copying each file's bytes as they are read.
 */
package com.mellatec.common.lib.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Extracts every entry under destDir, keeping the folders inside the zip, and closes the
     * stream.
     */
    public static void unzip(InputStream in, String destDir) throws Exception {
        ZipInputStream zip = new ZipInputStream(in);
        try {
            byte[] buffer = new byte[8192];
            // The canonical destination with a trailing separator, so the prefix check below
            // cannot accept a sibling such as /data/out2 for /data/out.
            String destPath = new File(destDir).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                // An entry whose name climbs out with '..' resolves outside destPath and stops the
                // whole extraction; files already written stay.
                if (!(file.getCanonicalPath() + File.separator).startsWith(destPath)) {
                    throw new SecurityException("Zip entry is outside the destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // An entry can arrive before any entry for its folder, so the parent folders are
                // made here.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int count;
                    // read returns -1 at the end of the current entry, not of the whole stream.
                    while ((count = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }
}
