package app.prisato;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Entries stay in insertion order; only the newest keyed entry can be overwritten.
 */
public final class KeyedQueue<T> {
    public final ArrayDeque<Entry<T>> entries = new ArrayDeque<>();
    public Entry<T> lastEntry;

    /**
     * Null parts become empty, so null and "" give the same summary.
     */
    public static String summarize(String stage, String evidence, String terminalReason,
                                   int nodeCount, int textCount) {
        return (stage == null ? "" : stage)
                + "|stop:" + (terminalReason == null ? "" : terminalReason)
                + "|nodes:" + nodeCount
                + "|texts:" + textCount
                + "|evidence:" + (evidence == null ? "" : evidence);
    }

    public List<T> drain() {
        List<T> values = new ArrayList<>(entries.size());
        Entry<T> entry;
        while ((entry = entries.pollFirst()) != null) {
            values.add(entry.value);
        }
        lastEntry = null;
        return values;
    }

    public void append(T value) {
        // An unkeyed value ends the keyed run, so a following put of the same key appends a new
        // entry.
        clearLast();
        entries.addLast(Entry.ofValue(value));
    }

    /**
     * Replaces the value of the most recent keyed entry when the key repeats,
     * otherwise appends a new keyed entry. Returns the replaced value or null.
     */
    public T put(String key, T value) {
        String safeKey = key == null ? "" : key;
        // Only the newest entry is compared, so a key seen earlier but not last gets a new entry.
        // A null key is treated as "".
        if (lastEntry != null && safeKey.equals(lastEntry.key)) {
            T old = lastEntry.value;
            lastEntry.value = value;
            return old;
        }
        Entry<T> entry = Entry.ofKeyed(safeKey, value);
        entries.addLast(entry);
        lastEntry = entry;
        return null;
    }

    public int lastCount() {
        return lastEntry == null ? 0 : 1;
    }

    public T poll() {
        Entry<T> entry = entries.pollFirst();
        if (entry == null) {
            return null;
        }
        // Forgetting a polled entry keeps a later put from writing into a removed entry.
        if (lastEntry == entry) {
            lastEntry = null;
        }
        return entry.value;
    }

    public void clearLast() {
        lastEntry = null;
    }

    public int size() {
        return entries.size();
    }

    public static final class Entry<T> {
        public final boolean unkeyed;
        public final String key;
        public T value;

        public Entry(boolean unkeyed, String key, T value) {
            this.unkeyed = unkeyed;
            this.key = key;
            this.value = value;
        }

        public static <T> Entry<T> ofValue(T value) {
            return new Entry<>(true, "", value);
        }

        public static <T> Entry<T> ofKeyed(String key, T value) {
            return new Entry<>(false, key, value);
        }
    }
}
