package app.util;

import android.util.Base64;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks), handed on to android.util.Base64.
 * Decoding skips whitespace and throws IllegalArgumentException on bad input.
 */
public class Base64Codec {

    public static String encodeBytes(byte[] source) {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    public static byte[] decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

    public static byte[] decode(byte[] source) {
        return Base64.decode(source, Base64.DEFAULT);
    }
}
