package app.im.module;

import java.nio.charset.StandardCharsets;

/**
 * ECB_KEY is the AES-128 key that the app and a Bluetooth key (ABKey) share for the challenge of
 * their mutual authentication. The key's firmware is not part of this project and its key is not
 * in the code, so this value only has to match a device (or stand-in) set up with the same one.
 */
public class SecurityConstants {

    public static final byte[] ECB_KEY = "abkey-auth-ecb-k".getBytes(StandardCharsets.US_ASCII);
}
