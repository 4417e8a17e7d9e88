/*
 * Builds a two-entry map by copying the entries in order into a LinkedHashMap; a repeated key
 * keeps its first position but takes the later value.
 */
package app.bridge;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {

    public static Map mapOf(final Object k0, final Object v0, final Object k1, final Object v1) {

        return fromEntries(new Map.Entry[] { new AbstractMap.SimpleEntry<>(k0, v0),
                                                           new AbstractMap.SimpleEntry<>(k1, v1) });
    }

    /** Map.ofEntries needs API 30; this keeps the entries' order in a LinkedHashMap. */
    private static Map fromEntries(final Map.Entry[] entries) {

        final Map map = new LinkedHashMap();
        for (final Map.Entry entry : entries) map.put(entry.getKey(), entry.getValue());
        return map;
    }
}
