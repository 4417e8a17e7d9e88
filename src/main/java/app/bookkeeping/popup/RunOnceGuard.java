/*
 * Runs a given action at most once, and never when constructed as disabled.
 */
package app.bookkeeping.popup;

public final class RunOnceGuard {

    public static final String STOP_AFTER_CAPTURE_KEY = "screenshot_stop_after_capture";
    public static final boolean ENABLED = true;

    public final boolean enabled;
    public final Runnable action;
    public boolean ran;

    public RunOnceGuard(boolean enabled, Runnable action) {
        this.enabled = enabled;
        this.action = action;
    }

    public void runOnce() {
        if (!enabled || ran) return;
        // The flag is set before running, so an action that throws is not retried.
        ran = true;
        action.run();
    }
}
