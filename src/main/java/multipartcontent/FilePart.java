package multipartcontent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * A file sent as one part of a multipart body, under its own name, with a content type guessed
 * from that name (application/octet-stream when unknown).
 */
public class FilePart {

    private File file;

    public FilePart(File file) {
        this.file = file;
    }

    public String getFileName() {
        return file.getName();
    }

    public String getContentType() {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }

    public void writeTo(OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
    }
}
