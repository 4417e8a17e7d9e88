/*
 * Delays and retries one submission at a time, so that repeated requests for the same epoch
 * collapse into a single delayed call. submit replaces any earlier task, stamps it with a deadline
 * and posts it to the scheduler; when it fires, runPending checks the deadline and the caller's
 * isCurrent test, runs the action, and on rejection reposts it until the deadline passes. The
 * pending field is the shared state: every path ends in clearIfCurrent, which only acts while the
 * given task is still the one stored there. All calls are expected on the scheduler's thread,
 * since nothing is synchronized.
 */
package app.util;

import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

public final class PendingSubmitter {
    /**
     * Abstraction over a delayed-post timer; postDelayed returning false means the action was not
     * queued.
     */
    public interface DelayedScheduler {
        boolean postDelayed(Runnable action, long delayMs);
        void removeCallbacks(Runnable action);
    }

    public static final long INITIAL_DELAY_MS = 180;
    public static final long RETRY_DELAY_MS = 250;
    public static final long TIMEOUT_MS = 4000;

    public final DelayedScheduler timer;
    public final LongSupplier clock;
    /**
     * The only live task, or null; tasks compare by identity, so a replaced task's late callbacks
     * find it gone and do nothing.
     */
    public PendingTask pending;

    public PendingSubmitter(DelayedScheduler timer, LongSupplier clock) {
        this.timer = Objects.requireNonNull(timer, "timer");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public void submit(Object epoch, BooleanSupplier isCurrent, Runnable submit) {
        Objects.requireNonNull(epoch, "pageEpoch");
        Objects.requireNonNull(isCurrent, "isCurrent");
        Objects.requireNonNull(submit, "submit");
        if (!isCurrent.getAsBoolean()) return;
        // Epochs are compared by reference, so a second submit with the same epoch object while
        // one is pending is dropped rather than restarting the delay.
        if (pending != null && pending.epoch == epoch) return;

        cancel();
        // Deadline is absolute clock time, e.g. a clock reading of 10000 gives 14000, which bounds
        // the first run and every retry.
        PendingTask task = new PendingTask(epoch, isCurrent, submit, clock.getAsLong() + TIMEOUT_MS);
        pending = task;
        try {
            // isCurrent is checked again after the task is stored, since the first check happened
            // before cancel() removed the previous task.
            if (!isCurrent.getAsBoolean()) {
                clearIfCurrent(task);
                return;
            }
            scheduleTask(task, INITIAL_DELAY_MS);
        } catch (RuntimeException | Error error) {
            clearIfCurrent(task);
            throw error;
        }
    }

    public void cancel() {
        PendingTask task = pending;
        if (task != null) clearIfCurrent(task);
    }

    public boolean hasPending() { return pending != null; }

    public final void scheduleTask(PendingTask task, long delay) {
        // Does nothing if the task was replaced meanwhile; if the scheduler refuses the post, the
        // task is cleared instead of being left pending forever.
        if (pending == task && !timer.postDelayed(task.action, delay)) clearIfCurrent(task);
    }

    public final void runPending(PendingTask task) {
        try {
            // Guards against a stale callback from a task that was cancelled or replaced before it
            // ran.
            if (pending != task) return;

            long deadline = task.deadlineMs;
            if (clock.getAsLong() >= deadline) {
                clearIfCurrent(task);
                return;
            }
            if (!task.isCurrent.getAsBoolean()) {
                clearIfCurrent(task);
                return;
            }
            // isCurrent is caller code and may have cancelled or resubmitted, so the stored task
            // is checked again before acting.
            if (pending != task) return;

            try {
                task.submitAction.run();
            } catch (RejectedExecutionException ignored) {
                // Submission was rejected: retry while the deadline has not passed
                if (pending != task) return;
                // Retry delay is capped by time left: with 100 ms to the deadline the next try
                // comes after 100 ms, not 250.
                long remaining = deadline - clock.getAsLong();
                if (remaining > 0 && task.isCurrent.getAsBoolean()) {
                    scheduleTask(task, Math.min(RETRY_DELAY_MS, remaining));
                    return;
                }
                clearIfCurrent(task);
                return;
            }

            // A normal run, or any rejected retry that could not be rescheduled, ends with the
            // task cleared.
            clearIfCurrent(task);
        } catch (RuntimeException | Error error) {
            clearIfCurrent(task);
            throw error;
        }
    }

    public final void clearIfCurrent(PendingTask task) {
        if (pending != task) return;
        pending = null;
        timer.removeCallbacks(task.action);
    }

    public final class PendingTask {
        public final Object epoch;
        public final BooleanSupplier isCurrent;
        public final Runnable submitAction;
        public final long deadlineMs;
        /**
         * One Runnable per task, created once, so removeCallbacks can find the exact instance that
         * postDelayed received.
         */
        public final Runnable action = this::execute;

        public PendingTask(Object epoch, BooleanSupplier isCurrent, Runnable submitAction, long deadlineMs) {
            this.epoch = epoch;
            this.isCurrent = isCurrent;
            this.submitAction = submitAction;
            this.deadlineMs = deadlineMs;
        }

        public final void execute() { runPending(this); }
    }
}
