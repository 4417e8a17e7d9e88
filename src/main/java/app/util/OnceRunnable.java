/*
 * Wraps an action so that it runs at most once, with an optional action for the cancelled case.
 * run and onCancelled race on the same started flag: whichever flips it first wins. After run, the
 * cancel action never fires, and after cancellation the action never runs.
 */
package app.util;

import java.util.concurrent.atomic.AtomicBoolean;

public final class OnceRunnable implements CaptureExecutors.KeyedTask {
    public final AtomicBoolean started = new AtomicBoolean();
    public final Runnable action;
    public final Runnable cancelAction;

    public OnceRunnable(Runnable action) {
        this(action, null);
    }

    public OnceRunnable(Runnable action, Runnable cancelAction) {
        if (action == null) {
            throw new IllegalArgumentException("V3 serial operation cannot be null");
        }
        this.action = action;
        this.cancelAction = cancelAction;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public boolean isEligible() {
        return true;
    }

    @Override
    public boolean isPinned() {
        return true;
    }

    @Override
    public void onCancelled() {
        // The flag is set even when cancelAction is null, so cancelling without one still blocks a
        // later run.
        if (started.compareAndSet(false, true) && cancelAction != null) {
            cancelAction.run();
        }
    }

    @Override
    public void run() {
        if (started.compareAndSet(false, true)) {
            action.run();
        }
    }
}
