package ak.im.access;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode without padding, as the Bluetooth key speaks it in its authentication
 * challenge: data is a whole number of 16-byte blocks, key is 16, 24 or 32 bytes.
 */
public class EcbCipherUtils {
    private static final String TRANSFORMATION = "AES/ECB/NoPadding";

    public static byte[] ecbModeEncryption(byte[] data, byte[] key) throws Exception {
        return doFinal(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] ecbModeDecryption(byte[] data, byte[] key) throws Exception {
        return doFinal(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] doFinal(int mode, byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
