package com.garmevan.mutongji;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

/**
 * At most one item is in flight at a time. Keys are matched with Objects.equals, so a null key is
 * accepted and matches only null.
 */
public final class RetryQueue {
    public final Deque<PendingItem> pending = new ArrayDeque<>();
    public PendingItem inFlight;

    public synchronized boolean enqueue(String key) {
        PendingItem activeItem = this.inFlight;
        // The key now in flight is refused rather than queued a second time.
        if (activeItem != null && Objects.equals(key, activeItem.key)) {
            return false;
        }
        for (PendingItem item : this.pending) {
            if (Objects.equals(key, item.key)) {
                // A duplicate pending key keeps its place in the queue but gets its retry count
                // reset.
                item.retries = 0;
                return true;
            }
        }
        this.pending.addLast(new PendingItem(key));
        return true;
    }

    public synchronized String peekNextKey() {
        PendingItem item = this.pending.peekFirst();
        return item == null ? null : item.key;
    }

    public synchronized String takeNext() {
        // Nothing more is handed out until the in-flight item is acknowledged or retried.
        if (this.inFlight != null) {
            return null;
        }
        PendingItem item = this.pending.pollFirst();
        this.inFlight = item;
        return item != null ? item.key : null;
    }

    public synchronized boolean acknowledge(String key) {
        if (this.inFlight == null || !Objects.equals(key, this.inFlight.key)) {
            return false;
        }
        this.inFlight = null;
        return true;
    }

    public synchronized RetryOutcome retryOrGiveUp(String key, int maxRetries) {
        if (this.inFlight == null || !Objects.equals(key, this.inFlight.key)) {
            return RetryOutcome.STALE;
        }
        PendingItem item = this.inFlight;
        this.inFlight = null;
        // With maxRetries 2, retries goes 0 to 1 to 2 and the third failure gives up. The item is
        // dropped because inFlight was already cleared.
        if (item.retries >= maxRetries) {
            return RetryOutcome.GIVE_UP;
        }
        item.retries++;
        // Retried items go to the front, ahead of keys queued later.
        this.pending.addFirst(item);
        return RetryOutcome.RETRY;
    }

    public enum RetryOutcome {
        STALE,
        RETRY,
        GIVE_UP
    }

    public static final class PendingItem {
        public final String key;
        public int retries;

        public PendingItem(String key) {
            this.key = key;
        }
    }
}
