/*
 * Computes MD5 digests of UTF-8 text or of a file's bytes and renders them as hex. Each call gets
 * its own MessageDigest from newDigest(), since a JDK MessageDigest is not thread-safe and must
 * not be shared. hex() turns the 16 digest bytes into 32 characters.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests (JDK MessageDigest) as 32 lower-case hex digits.
 */
public class Md5Util {

    public static String MD5Encode(String text) {
        return hex(newDigest().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String MD5Hash(String text) {
        return MD5Encode(text);
    }

    /**
     * Digest of a file's content, or null when it can't be read.
     */
    public static String calculateMD5(File file) {
        MessageDigest digest = newDigest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read() returns -1 at end of stream, and with a non-empty buffer it never returns 0,
            // so "> 0" stops only at the end.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            // A missing or unreadable file gives null rather than an exception, so callers must
            // check for it.
            return null;
        }
        return hex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen in practice.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The masks undo sign extension: byte 0xff is -1, and (-1 >> 4) & 0xf is 15, giving
            // "ff". Character.forDigit yields lower-case letters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
