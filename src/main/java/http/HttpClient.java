/*
 * Each request goes through open, which sets the shared timeouts and the caller's headers. get
 * then sends the request as it is, and the two post methods first write a fixed-length body. The
 * input stream is taken last, because getInputStream sends the request and waits for the status,
 * and HttpURLConnection throws IOException there for an error status, which the catch turns into
 * null. A non-null Response owns the connection: the caller reads its stream and then calls
 * release.
 */
package http;

import com.mellatec.common.lib.utils.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import multipart.MultipartBuilder;

/**
 * Blocking HTTP calls over HttpURLConnection, so the JVM's http.proxyHost and http.proxyPort apply.
 * Each call returns null when the request fails or the server answers with an error status.
 */
public class HttpClient {

    /**
     * Applies separately to connecting and to each read, so a slow download can take longer than
     * 15 seconds in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * The query parameters are appended to the url.
     */
    public static Response get(String url, Map<String, String> headers, Map<String, Object> query) {
        try {
            HttpURLConnection connection = open(UrlUtils.buildUrl(url, query), headers);
            return new Response(connection, connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The form goes in the body as application/x-www-form-urlencoded.
     */
    public static Response post(String url, Map<String, String> headers, Map<String, Object> form) {
        try {
            HttpURLConnection connection = open(url, headers);
            // The body is encoded before its length is set because the length counts UTF-8 bytes,
            // not characters: two Chinese characters take six bytes.
            byte[] body = UrlUtils.encodeParams(form).getBytes("UTF-8");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Must come before getOutputStream; the body is then streamed without buffering and
            // sent with that exact Content-Length.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            return new Response(connection, connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The parts go in the body as multipart/form-data.
     */
    public static Response post(String url, Map<String, String> headers, MultipartBuilder multipart) {
        try {
            HttpURLConnection connection = open(url, headers);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", multipart.getContentType());
            // The parts are written into memory first because fixed-length mode needs the total
            // size before the output stream opens.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            multipart.writeTo(body);
            connection.setFixedLengthStreamingMode(body.size());
            OutputStream out = connection.getOutputStream();
            body.writeTo(out);
            out.close();
            return new Response(connection, connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // setRequestProperty replaces an earlier value for the same key, so a Content-Type
                // the caller passes is overwritten by the one post sets afterwards; with null
                // headers nothing is added.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * The body of a successful answer. Close the stream and release the response once read.
     */
    public static class Response {
        private HttpURLConnection connection;
        private InputStream stream;

        Response(HttpURLConnection connection, InputStream stream) {
            this.connection = connection;
            this.stream = stream;
        }

        public InputStream getStream() {
            return stream;
        }

        public void release() {
            connection.disconnect();
        }
    }
}
