package com.britevan.tiacapture.utils;

/**
 * Base64 for the request headers; flags as in android.util.Base64 (2 is NO_WRAP).
 */
public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
