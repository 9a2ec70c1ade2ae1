package com.mellatec.common.lib.utils;

import java.security.MessageDigest;

public class HashUtils {

    public static class StringHasher {

        /**
         * MD5 of the UTF-8 bytes as 32 lowercase hex digits, so the same text always gives the
         * same name. Returns null for null text.
         */
        public static String hash(String text) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
                StringBuilder builder = new StringBuilder();
                for (byte b : digest) {
                    builder.append(String.format("%02x", b & 0xff));
                }
                return builder.toString();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
