package app.im.ui.view;

import java.util.AbstractMap;
import java.util.Map;

/**
 * A byte count as a number in the largest fitting unit (B, KB, MB, GB, TB), rounded to the
 * given number of decimals, and that unit's text.
 */
public class CapacityFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static Map.Entry<Double, String> getShowCapacity(Long bytes, int decimals) {
        double value = bytes == null ? 0 : bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        double scale = Math.pow(10, decimals);
        return new AbstractMap.SimpleEntry<>(Math.round(value * scale) / scale, UNITS[unit]);
    }
}
