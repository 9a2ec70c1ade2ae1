/*
 * addPart keeps each field name and file at the same index of two lists, and writeTo walks both
 * lists together. It frames every part with the boundary, a Content-Disposition and Content-Type
 * header and a blank line. getContentType and writeTo must be called on the same builder, since
 * each instance makes its own boundary.
 */
package multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import multipartcontent.FilePart;

/**
 * A multipart/form-data body, written part by part in the order the parts were added.
 */
public class MultipartBuilder {

    private static final String CRLF = "\r\n";

    private final String boundary = "----FormBoundary" + Long.toHexString(System.currentTimeMillis());
    private final List<String> names = new ArrayList<String>();
    private final List<FilePart> parts = new ArrayList<FilePart>();

    public MultipartBuilder addPart(String name, FilePart part) {
        names.add(name);
        parts.add(part);
        return this;
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeTo(OutputStream out) throws IOException {
        for (int i = 0; i < parts.size(); i++) {
            FilePart part = parts.get(i);
            String header = "--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"" + names.get(i)
                    + "\"; filename=\"" + part.getFileName() + "\"" + CRLF
                    + "Content-Type: " + part.getContentType() + CRLF + CRLF;
            out.write(header.getBytes("UTF-8"));
            part.writeTo(out);
            out.write(CRLF.getBytes("UTF-8"));
        }
        // The closing delimiter ends with two dashes; with no parts added, it is the whole body.
        out.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
    }
}
