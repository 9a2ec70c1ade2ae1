package com.mellatec.common.lib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlUtils {

    /**
     * Appends the parameters as a query, with '&' when the base already has a '?', e.g.
     * ("http://host?action=a", {id: 3}) gives "http://host?action=a&id=3". Returns the base as it
     * is when there are no parameters.
     */
    public static String buildUrl(String base, Map<String, Object> params) {
        String query = encodeParams(params);
        if (query.length() == 0) {
            return base;
        }
        return base + (base.indexOf('?') < 0 ? "?" : "&") + query;
    }

    /**
     * "key=value" pairs joined by '&', both sides URL-encoded as UTF-8. A null value is sent
     * empty, e.g. {img: null} gives "img=".
     */
    public static String encodeParams(Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(encode(entry.getKey())).append('=')
                        .append(encode(entry.getValue() == null ? "" : String.valueOf(entry.getValue())));
            }
        }
        return builder.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
