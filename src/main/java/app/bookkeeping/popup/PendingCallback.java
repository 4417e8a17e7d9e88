package app.bookkeeping.popup;

import java.util.function.Consumer;

/**
 * One pending request at a time: register replaces the waiting consumer under a new id (from 1 up),
 * and take hands it out once, only for the id still pending. Thread-safe.
 */
public final class PendingCallback<T> {
    private long lastId;
    private long pendingId;
    private Consumer<T> pending;

    public synchronized long register(Consumer<T> consumer) {
        pendingId = ++lastId;
        pending = consumer;
        return pendingId;
    }

    /** 0 when nothing is pending. */
    public synchronized long getPendingId() {
        return pending == null ? 0 : pendingId;
    }

    public synchronized Consumer<T> take(long id) {
        if (id == 0 || id != getPendingId()) {
            return null;
        }
        Consumer<T> consumer = pending;
        pending = null;
        pendingId = 0;
        return consumer;
    }
}
