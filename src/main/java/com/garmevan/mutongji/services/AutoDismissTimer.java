/*
 * Calls onTimeout once, 3500 ms after being armed, and keeps at most one scheduled Runnable in
 * pending. Each armed period gets a new Runnable that fires only if it is still the pending one,
 * so a run that slips through after cancel does nothing.
 */
package com.garmevan.mutongji.services;

/**
 * 自动消失定时器。
 *
 * 启用时至多挂起一个延时任务，超时后执行回调；关闭时取消挂起的任务。
 */
public final class AutoDismissTimer {
    public interface Scheduler {
        boolean schedule(Runnable command, long delayMillis);

        void cancel(Runnable command);
    }

    public final Scheduler scheduler;
    public final Runnable onTimeout;
    public Runnable pending;

    public AutoDismissTimer(Scheduler scheduler, Runnable onTimeout) {
        this.scheduler = scheduler;
        this.onTimeout = onTimeout;
    }

    public void setArmed(boolean armed) {
        if (!armed) {
            cancel();
            return;
        }
        // Arming again while a task is pending keeps the original deadline.
        if (pending != null) {
            return;
        }
        pending =
                new Runnable() {
                    @Override
                    public void run() {
                        if (pending != this) {
                            return;
                        }
                        pending = null;
                        onTimeout.run();
                    }
                };
        // If the scheduler refuses the task, pending is cleared so a later setArmed(true) can try
        // again.
        if (!scheduler.schedule(pending, 3500)) {
            pending = null;
        }
    }

    public void cancel() {
        Runnable cancelled = pending;
        // Cleared before the scheduler is told, so a task that runs in between sees pending !=
        // this and returns.
        pending = null;
        if (cancelled != null) {
            scheduler.cancel(cancelled);
        }
    }
}
