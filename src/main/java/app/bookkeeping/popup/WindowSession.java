package app.bookkeeping.popup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The views one overlay window holds. The owner calls it on the main thread only. A view is tracked
 * once its attach succeeded; dismiss and close detach tracked views through the given callback.
 */
public final class WindowSession<V> {
    private final Consumer<V> detach;
    private final Set<V> views = new LinkedHashSet<>();
    private boolean closed;

    public WindowSession(Consumer<V> detach) {
        this.detach = detach;
    }

    /** Throws IllegalStateException once closed; a failed attach leaves the view untracked and rethrows. */
    public void open(V view, Runnable attach) {
        if (closed) {
            throw new IllegalStateException("Window session is closed");
        }
        attach.run();
        views.add(view);
    }

    public void dismiss(V view) {
        if (views.remove(view)) {
            detach.accept(view);
        }
    }

    /** Idempotent. Detaches every tracked view, then rethrows the first failure. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        List<V> tracked = new ArrayList<>(views);
        views.clear();
        RuntimeException first = null;
        for (V view : tracked) {
            try {
                detach.accept(view);
            } catch (RuntimeException e) {
                if (first == null) first = e;
            }
        }
        if (first != null) {
            throw first;
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
