package app.chat.utils;

/**
 * Numbers to and from the key protocol's byte fields, big-endian. Its length and sequence
 * fields are two bytes, so an int is written as its low two bytes.
 */
public class ByteConvert {

    public static byte[] shortToByteArray(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToByteArray(int value) {
        return shortToByteArray((short) value);
    }

    public static short ByteArrayToshort(byte[] bytes) {
        return (short) (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
    }

    /** The low len bytes of value. */
    public static byte[] longToByteArray(long value, int len) {
        byte[] out = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            out[i] = (byte) value;
            value >>= 8;
        }
        return out;
    }

    public static String getHexString(byte[] bytes) {
        return StringUtils2.getHexString(bytes);
    }
}
