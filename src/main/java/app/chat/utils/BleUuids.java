package app.chat.utils;

import java.util.Locale;

/**
 * GATT UUIDs of the Bluetooth key, which speaks a serial profile (the Nordic UART layout):
 * one service, a characteristic the app writes to and one it is notified on. lookup gives the
 * name of a known UUID in table 0 (services) or 1 (characteristics).
 */
public class BleUuids {

    public static final String KEY_SERVICE = "key_service";
    public static final String WRITE_CHARACTERISTIC = "write_characteristic";
    public static final String NOTIFY_CHARACTERISTIC = "notify_characteristic";

    private static final String[][][] TABLES = {
            {{"6e400001-b5a3-f393-e0a9-e50e24dcca9e", KEY_SERVICE}},
            {{"6e400002-b5a3-f393-e0a9-e50e24dcca9e", WRITE_CHARACTERISTIC},
                    {"6e400003-b5a3-f393-e0a9-e50e24dcca9e", NOTIFY_CHARACTERISTIC}},
    };

    public static String lookup(String uuid, String defaultName, int table) {
        if (uuid != null) {
            for (String[] entry : TABLES[table]) {
                if (entry[0].equals(uuid.toLowerCase(Locale.US))) {
                    return entry[1];
                }
            }
        }
        return defaultName;
    }

    public static int getSize(int table) {
        return TABLES[table].length;
    }
}
