package com.mellatec.common.lib.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

public class JsonUtils {

    private static final Gson gson = new Gson();

    /**
     * Parses the whole text into the class, honouring @SerializedName. Returns null for null or
     * empty text and for text that does not parse into the class; it never throws.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
