package com.britevan.tiacapture.utils;

/**
 * Base64 for the request headers; flags as in android.util.Base64.
 */
public class Base64 {

    public static final int NO_WRAP = android.util.Base64.NO_WRAP;

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
