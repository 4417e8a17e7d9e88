/*
 * Holds incoming link events in FIFO order and allows at most one delivery attempt at a time. Each
 * attempt carries a sequence number, and a failure counter drives an exponential backoff. Every
 * method synchronizes on the queue. An event leaves the queue only after a reply that confirms its
 * id and reports it as consumed or not retryable.
 */
package app.bridge;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EventQueue {

    private static final long BASE_BACKOFF_MS = 500L;
    /**
     * Caps the failure count, so backoff runs 500, 1000, 2000, 4000, then 8000 ms at most.
     */
    private static final int MAX_BACKOFF_POWER = 5;

    public final ArrayDeque<PendingEvent> pending = new ArrayDeque<>();
    /**
     * False until setEnabled; startNext returns null while disabled.
     */
    public boolean enabled;
    public InFlight inFlight;
    public long sequence;
    public int failures;

    public synchronized boolean setEnabled(final boolean enabled) {

        this.enabled = enabled;
        return !this.pending.isEmpty();
    }

    public synchronized void enqueue(final String id, final String url) {

        if (id == null || id.isEmpty() || url == null || url.isEmpty()) {

            throw new IllegalArgumentException("An event id and URL are required");
        }

        this.pending.addLast(new PendingEvent(id, url));
    }

    public synchronized InFlight startNext() {

        if (!this.enabled || this.inFlight != null || this.pending.isEmpty()) {

            return null;
        }

        // The head stays in the deque during the attempt and is removed only on completion.
        this.inFlight = new InFlight(this.pending.getFirst(), ++this.sequence);
        return this.inFlight;
    }

    public synchronized boolean completeInFlight(final InFlight attempt, final Object result) {

        // Stale attempts, including any started before reset bumped the sequence, are refused and
        // change nothing.
        if (attempt == null || this.inFlight != attempt || attempt.sequence != this.sequence) {

            return false;
        }

        // A reply of id X with consumed false and retryable false counts as rejected and is
        // removed; a wrong id, or consumed missing or not a Boolean, counts as a failure.
        final Map map = result instanceof Map ? (Map) result : Collections.EMPTY_MAP;
        final boolean validId = attempt.event.id.equals(map.get("id"));
        final boolean validResult = validId && map.get("consumed") instanceof Boolean;

        final boolean consumed = validResult && Boolean.TRUE.equals(map.get("consumed"));
        final boolean rejected = validResult && Boolean.FALSE.equals(map.get("retryable"));

        if (consumed || rejected) {

            this.pending.removeFirst();
            this.failures = 0;
        }
        else {

            this.failures = Math.min(this.failures + 1, MAX_BACKOFF_POWER);
        }

        this.inFlight = null;
        return true;
    }

    public synchronized void reset() {

        this.enabled = false;
        this.inFlight = null;
        this.sequence++;
        this.failures = 0;
    }

    public synchronized boolean hasPending() {

        return !this.pending.isEmpty();
    }

    public synchronized boolean hasInFlight() {

        return this.inFlight != null;
    }

    public synchronized int getPendingCount() {

        return this.pending.size();
    }

    public synchronized long getBackoffMillis() {

        // Subtraction binds tighter than the shift, so one failure gives 500 and four give 500
        // shifted by 3, which is 4000.
        return this.failures == 0 ? 0L : BASE_BACKOFF_MS << this.failures - 1;
    }

    public static final class PendingEvent {

        public final String id;
        public final String url;

        public PendingEvent(final String id, final String url) {

            this.id = id;
            this.url = url;
        }

        /**
         * Keeps id before url and returns an unmodifiable view that is sent as channel arguments.
         */
        public Map<String, String> toMap() {

            final Map<String, String> value = new LinkedHashMap<>();
            value.put("id", this.id);
            value.put("url", this.url);
            return Collections.unmodifiableMap(value);
        }
    }

    public static final class InFlight {

        public final PendingEvent event;
        public final long sequence;

        public InFlight(final PendingEvent event, final long sequence) {

            this.event = event;
            this.sequence = sequence;
        }
    }
}
