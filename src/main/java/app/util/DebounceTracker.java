package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Bounded per-key call collapsing within a 30 s window. */
public final class DebounceTracker {
    public static final int MAX_KEYS = 128;
    public static final long WINDOW_MS = 30000L;
    /**
     * Each recordCall refreshes its key. The 129th distinct key evicts the least recently used
     * one; its suppressed count is lost and it restarts at 0.
     */
    public final Map<String, CallRecord> recentCalls =
            new LinkedHashMap<String, CallRecord>(MAX_KEYS + 1, 0.75f, true) {
                @Override
                public boolean removeEldestEntry(Map.Entry<String, CallRecord> eldest) {
                    // Bound memory to the most recently used keys.
                    return size() > MAX_KEYS;
                }
            };

    /**
     * Atomically records a call and returns its collapsed predecessors. The
     * first call returns zero. During an active window every later call
     * returns -1, including consecutive calls made in the same millisecond,
     * and cannot extend the window. The first call after expiry, or with a
     * time earlier than the window start, returns the total suppressed during
     * the closed window and opens the next one.
     */
    public synchronized long recordCall(String debounceKey, long nowMs) {
        CallRecord record = recentCalls.get(debounceKey);
        if (record == null) {
            recentCalls.put(debounceKey, new CallRecord(nowMs));
            return 0L;
        }
        // Only a new window moves lastTimeMs. For example, with a start at 1000, calls at 5000 and
        // 30999 return -1, and a call at 31000 returns 2.
        if (nowMs >= record.lastTimeMs && nowMs - record.lastTimeMs < WINDOW_MS) {
            record.count++;
            return -1L;
        }
        long collapsed = record.count;
        record.lastTimeMs = nowMs;
        record.count = 0L;
        return collapsed;
    }

    public static final class CallRecord {
        public long count = 0L;
        public long lastTimeMs;

        public CallRecord(long lastTimeMs) {
            this.lastTimeMs = lastTimeMs;
        }
    }

}
