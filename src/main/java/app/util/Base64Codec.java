package app.util;

import android.util.Base64;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks), handed on to android.util.Base64.
 * Decoding skips whitespace; text that is not Base64 throws IOException, which the callers catch.
 */
public class Base64Codec {

    public static String encodeBytes(byte[] source) {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    public static byte[] decode(String s) throws IOException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public static byte[] decode(byte[] source) throws IOException {
        try {
            return Base64.decode(source, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
