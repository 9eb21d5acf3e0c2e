package com.brivavel.util.loc;

import java.util.Map;

public class MapUtils {
    /**
     * Returns the first key, in keySet order, whose value equals value; keys with a null value are
     * skipped. Returns null if no key matches.
     */
    public static Object getKeyFromValue(Map hm, Object value) {
        for (Object o : hm.keySet()) {
            if (hm.get(o) != null && hm.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }
}
