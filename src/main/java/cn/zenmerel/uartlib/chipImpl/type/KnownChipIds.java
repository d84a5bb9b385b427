/*
 * Keeps a growable list of vendor/product ids, each stored as the decimal vendor id and product id
 * joined by an underscore. The list is seeded with a fixed set when the class loads.
 */
package cn.zenmerel.uartlib.chipImpl.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KnownChipIds {
    static List<String> knownIds;

    static {
        knownIds = new ArrayList<>();

        knownIds.add("6790_29987");
        knownIds.add("6790_29986");
        knownIds.add("6790_21778");
        knownIds.add("6790_21795");
        knownIds.add("6790_21970");
        knownIds.add("6790_21971");
        knownIds.add("6790_21973");
        knownIds.add("6790_21976");
        knownIds.add("6790_21972");
        knownIds.add("6790_21975");
        knownIds.add("6790_21983");
        knownIds.add("6790_21974");
        knownIds.add("6790_21978");
        knownIds.add("6790_21979");
        knownIds.add("6790_21981");
    }

    /**
     * Adds each pair only once; calling again with the same pair leaves the list unchanged.
     */
    public static void addKnownId(int vid, int pid) {
        String id = formatId(vid, pid);
        if (containsId(id)) {
            return;
        }
        knownIds.add(id);
    }

    /**
     * Linear, case-sensitive exact-match scan over the whole list.
     */
    private static boolean containsId(String id) {
        for (int i = 0; i < knownIds.size(); i++) {
            if (knownIds.get(i).equals(id)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isKnownId(int vid, int pid) {
        String id = formatId(vid, pid);
        return containsId(id);
    }

    private static String formatId(int vid, int pid) {
        // ASCII digits so the ids match the built-in list in every locale
        return String.format(Locale.ROOT, "%d_%d", vid, pid);
    }
}
