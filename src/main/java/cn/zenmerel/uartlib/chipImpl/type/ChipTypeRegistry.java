/*
 * Maps vendor/product id pairs to chip types, so ChipTypeDetector returns a registered type
 * without any hardware detection.
 */
package cn.zenmerel.uartlib.chipImpl.type;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ChipTypeRegistry {
    static Map<String, ChipType2> typeMap;

    static {
        typeMap = new HashMap<>();
    }

    /**
     * Scans every entry, comparing keys while ignoring case. Returns null when nothing matches;
     * the map starts empty.
     */
    public static ChipType2 findType(int vid, int pid) {
        final String key = formatKey(vid, pid);
        ChipType2 type = null;
        for (Map.Entry<String, ChipType2> entry : typeMap.entrySet()) {
            if (key.equalsIgnoreCase(entry.getKey())) {
                type = entry.getValue();
                break;
            }
        }

        return type;
    }


    /**
     * Registering the same pair again replaces the earlier type.
     */
    public static void registerType(int vid, int pid, ChipType2 type) {
        typeMap.put(formatKey(vid, pid), type);
    }

    private static String formatKey(int vid, int pid) {
        return String.format(Locale.getDefault(), "%d_%d", vid, pid);
    }
}
