/*
 * Holds at most 32 key-to-string pairs in access order, so each lookup or store refreshes a key
 * and adding a 33rd evicts the least recently used one. Every method takes the instance lock, and
 * lookup returns an empty string for a null or empty key or a miss.
 */
package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small access-ordered LRU map of non-empty strings. Values naming Android
 * framework packages are not stored.
 */
public final class LruStringCache {
    public static final int MAX_ENTRIES = 32;
    public final Map<String, String> entries = new LinkedHashMap<String, String>(MAX_ENTRIES + 1, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    public synchronized void clear() {
        entries.clear();
    }

    public synchronized String lookup(String key) {
        if (key == null || key.isEmpty()) return "";
        String value = entries.get(key);
        return value == null ? "" : value;
    }

    public synchronized void store(String key, String value) {
        if (key == null || key.isEmpty() || value == null || value.isEmpty()) return;
        // Values with these prefixes are dropped silently, leaving any earlier value for the key
        // unchanged.
        if (value.startsWith("android.") || value.startsWith("androidx.")) return;
        if (value.startsWith("com.android.internal.")) return;
        entries.put(key, value);
    }
}
