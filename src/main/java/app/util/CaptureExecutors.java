/*
 * Runs submitted tasks strictly in submission order on one rule thread, while the slow capture
 * step of capturable tasks is produced ahead of time on two capture threads, one taking any
 * capture task and one taking only confirmed ones. All three threads share a lock-guarded queue of
 * entries. A capture thread claims an entry, produces its result and marks it done. The rule
 * thread waits at the queue head until that entry is done or its deadline passes, then runs the
 * result or a fallback. Threads start on the first accepted task; shutdown drains the queue, while
 * shutdownNow stops the threads and cancels what is left.
 */
package app.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import support.ExecutorSupport;

/** Executor that captures page tasks on dedicated capture threads and runs all tasks
 * in queue order on a single rule thread. */
public final class CaptureExecutors {
    /**
     * Bound for non-control tasks; the constructor gives control tasks an equal separate bound and
     * unconfirmed tasks half of it, so 16 allows 16 control, 16 other and at most 8 unconfirmed
     * entries.
     */
    public static final int defaultCapacity = 16;
    /**
     * Capture timeout in milliseconds, counted from entry creation, so time spent waiting in the
     * queue uses up the same budget.
     */
    public static final long defaultTimeout = 2_000L;

    /** Creates an executor with the default capacity and capture timeout. */
    public static CaptureTaskExecutor newDefaultExecutor() {
        // Failures go to the three-argument constructor's default handler, which prints only the
        // exception's simple class name to standard error.
        return new CaptureTaskExecutor(defaultCapacity);
    }

    /** Creates an executor with the default capacity and timeout and a custom task failure handler. */
    public static CaptureTaskExecutor newExecutor(Consumer<Throwable> errorHandler) {
        return new CaptureTaskExecutor(defaultCapacity, defaultTimeout, errorHandler);
    }

    /**
     * The executor's state fields are changed only while holding lock, and every state change
     * calls notifyAll so that waiting worker threads and awaitTermination re-check their
     * conditions.
     */
    public static final class CaptureTaskExecutor extends AbstractExecutorService implements AutoCloseable {
        /**
         * runGuarded ends the loop when this throws InterruptedException and restores the thread's
         * interrupt flag.
         */
        public interface InterruptibleRunnable { void run() throws InterruptedException; }
        /**
         * createdAt is set when execute builds the entry, so the deadline includes queue time.
         * done is written at most once, because every writer first checks that taken and done are
         * both false; once taken is set, late capture results are ignored.
         */
        public static final class TaskEntry {
            /** Work submitted to the executor. */
            public final Runnable task;
            /** Monotonic creation time used by the capture deadline. */
            public final long createdAt = System.nanoTime();
            /** Completed page work ready for the RULE thread. */
            public Runnable result;
            /** True when the capture failed and the fallback task must run. */
            public boolean usesFallback;
            /** True when an asynchronous completion requires cleanup after the RULE thread ran it. */
            public boolean releaseOnFinish;
            /** Removed from the queue by the RULE thread or by cancellation. */
            public boolean taken;
            /** Page work accepted by the CAPTURE thread. */
            public boolean claimed;
            /** Completed page work result is available. */
            public boolean done;
            /** Prevents duplicate cancellation notifications. */
            public boolean cancelNotified;
            public TaskEntry(Runnable task) { this.task = task; }
        }
        /** Shared queue and state-machine mutex. */
        public final Object lock = new Object();
        /** FIFO queue; the RULE thread consumes entries strictly from the head. */
        public final ArrayDeque<TaskEntry> queue = new ArrayDeque<>();
        /** Entries whose capture is currently running on a capture thread. */
        public final Set<TaskEntry> inFlight = new HashSet<>();
        /** Capacity for non-control tasks. */
        public final int maxQueuedTasks;
        /** Separate capacity for control tasks. */
        public final int maxControlTasks;
        /** Capacity for unconfirmed tasks. */
        public final int maxUnconfirmed;
        /** Out-of-band sink for fallback, cleanup and task-failure diagnostics. */
        public final Consumer<Throwable> errorHandler;
        /** Capture deadline measured from the entry's creation time. */
        public final long captureTimeoutNanos;
        /**
         * All three threads are created here but started only by the first execute call.
         */
        public final Thread captureThread;
        public final Thread criticalCaptureThread;
        public final Thread ruleThread;
        /**
         * If shutdown happens while this is still false, isTerminated reports true without any
         * thread having run.
         */
        public boolean started;
        /** Rejects new work while allowing the existing queue to drain normally. */
        public boolean shuttingDown;
        /** Makes the worker threads exit without starting queued work. */
        public boolean stopNow;
        /**
         * Counts worker loops that have returned for any reason; isTerminated requires all three.
         */
        public int finishedLoops;
        /** Entry currently run by the RULE thread. */
        public TaskEntry running;
        /** Queued tasks replaced by a newer task with the same key. */
        public long coalescedCount;
        /**
         * Incremented by execute when it removes an unconfirmed entry so that a confirmed task
         * fits into a full queue.
         */
        public long evictedCount;

        /**
         * Returns null for plain Runnables, which admission then counts as unconfirmed and never
         * coalesces or evicts.
         */
        public static KeyedTask asTrackedTask(Runnable task) {
            return task instanceof KeyedTask ? (KeyedTask) task : null;
        }

        /**
         * The tail can be replaced only when both tasks are keyed, not eligible, not confirmed and
         * not pinned, the tail is unclaimed and not a control task, and the keys are equal. For
         * example, an unclaimed tail with key "a" followed by another unconfirmed task with key
         * "a" gives true; a null tail key never matches.
         */
        public static boolean isRedundant(TaskEntry last, KeyedTask task) {
            // A claimed tail is already being captured, so it is kept even when the keys match.
            if (last == null || last.claimed || last.task instanceof ControlTask || task == null || task.isEligible() || task.isConfirmed() || task.isPinned()) return false;
            KeyedTask lastTask = asTrackedTask(last.task);
            if (lastTask == null || lastTask.isEligible() || lastTask.isConfirmed() || lastTask.isPinned()) return false;
            String lastKey = lastTask.getKey();
            return lastKey != null && lastKey.equals(task.getKey());
        }

        public CaptureTaskExecutor(int maxQueuedTasks) {
            this(maxQueuedTasks, defaultTimeout);
        }

        public CaptureTaskExecutor(int maxQueuedTasks, long captureTimeoutMs) {
            this(maxQueuedTasks, captureTimeoutMs, error ->
                    System.err.println("V3 task failed: " + error.getClass().getSimpleName()));
        }

        /**
         * Both limits must be at least 1. errorHandler may be null, in which case reportError
         * discards failures.
         */
        public CaptureTaskExecutor(int maxQueuedTasks, long captureTimeoutMs, Consumer<Throwable> errorHandler) {
            if (maxQueuedTasks < 1 || captureTimeoutMs < 1)
                    throw new IllegalArgumentException("V3 queue and capture timeout must be positive");
            this.maxQueuedTasks = maxQueuedTasks;
            this.maxControlTasks = maxQueuedTasks;
            // Integer halving with a floor of 1: a capacity of 16 gives 8, 3 gives 1, and 1 gives
            // max(1, 0) = 1.
            this.maxUnconfirmed = Math.max(1, maxQueuedTasks / 2);
            this.errorHandler = errorHandler;
            captureTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(captureTimeoutMs);
            captureThread = new Thread(this::captureLoop, "accessibility-capture-v3");
            criticalCaptureThread = new Thread(this::criticalCaptureLoop, "accessibility-critical-capture-v3");
            ruleThread = new Thread(this::ruleLoop, "accessibility-rule-v3");
        }

        public final void captureLoop() { runGuarded(this::runCapture); }
        public final void criticalCaptureLoop() { runGuarded(this::runCriticalCapture); }
        public final void ruleLoop() { runGuarded(this::runRuleTasks); }

        /**
         * finally runs on a normal return, an interrupt or any other throwable, so finishedLoops
         * always counts this thread once and awaitTermination is woken.
         */
        public final void runGuarded(InterruptibleRunnable loop) {
            try {
                loop.run();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } finally {
                synchronized (lock) {
                    finishedLoops++;
                    lock.notifyAll();
                }
            }
        }

        public final void runCapture() throws InterruptedException {
            runWorker(false);
        }

        /**
         * This thread picks only confirmed capture tasks, so a confirmed capture can start while
         * the general thread is busy with an unconfirmed one.
         */
        public final void runCriticalCapture() throws InterruptedException {
            runWorker(true);
        }

        /**
         * Claims an entry under the lock, runs its capture outside the lock, and then records the
         * result or a fallback under the lock, unless the rule thread has already taken the entry
         * or a callback already completed it.
         */
        public final void runWorker(boolean confirmedOnly) throws InterruptedException {
            while (true) {
                TaskEntry entry;
                synchronized (lock) {
                    while ((entry = findNextTask(confirmedOnly)) == null) {
                        // While shutting down with a non-empty queue, the loop keeps waiting so
                        // that queued capture entries still get captured before the rule thread
                        // reaches them.
                        if (stopNow || (shuttingDown && queue.isEmpty())) return;
                        lock.wait();
                    }
                    // Set under the lock so that the other capture thread's findNextTask skips
                    // this entry and it is never captured twice.
                    entry.claimed = true;
                    // Claimed entries are skipped by coalescing and eviction.
                    inFlight.add(entry);
                }
                TaskEntry claimedEntry = entry;
                Runnable result;
                // The cast holds because findNextTask returns only CapturableTask entries. The
                // deadline is an absolute System.nanoTime value, and the callback can complete the
                // entry earlier through completeCapture.
                try {
                    result = ((CapturableTask) entry.task).captureWithTimeout(
                            completion -> onCaptureReady(claimedEntry, completion),
                            entry.createdAt + captureTimeoutNanos);
                } catch (Throwable failure) {
                    // reportError is itself guarded, but the finally ensures the entry is still
                    // marked done with usesFallback, so the rule thread runs createFallbackTask
                    // instead of waiting for the deadline.
                    try { reportError(failure); } finally {
                        synchronized (lock) {
                            inFlight.remove(entry);
                            if (!entry.taken && !entry.done && !stopNow) {
                                entry.result = null;
                                entry.usesFallback = true;
                                entry.done = true;
                            }
                            lock.notifyAll();
                        }
                    }
                    continue;
                }
                synchronized (lock) {
                    inFlight.remove(entry);
                    // A null synchronous result still marks the entry done, and the rule thread
                    // then runs nothing for it; a result arriving after a callback completion or
                    // after timeout is dropped.
                    if (!entry.taken && !entry.done && !stopNow) {
                        entry.result = result;
                        entry.usesFallback = false;
                        entry.done = true;
                    }
                    lock.notifyAll();
                }
            }
        }

        /**
         * Caller must hold lock. The queue iterates from head to tail, so the oldest eligible
         * entry is returned; control and plain tasks are skipped.
         */
        public final TaskEntry findNextTask(boolean confirmedOnly) {
            if (stopNow) return null;
            // The oldest unclaimed capture task is taken first.
            for (TaskEntry entry : queue) {
                if (entry.task instanceof CapturableTask && !entry.claimed && !entry.taken) {
                    if (!confirmedOnly || ((CapturableTask) entry.task).isConfirmed()) return entry;
                }
            }
            return null;
        }

        public final void onCaptureReady(TaskEntry entry, Runnable result) {
            completeCapture(entry, result);
        }

        /**
         * Takes only the head entry, so a capture entry that is not done blocks every later entry,
         * control tasks included, until it completes or reaches its deadline.
         */
        public final void runRuleTasks() throws InterruptedException {
            while (true) {
                TaskEntry entry;
                boolean fallback;
                synchronized (lock) {
                    while (true) {
                        if (stopNow) return;
                        entry = queue.peekFirst();
                        // On an empty queue the thread leaves only after shutdown; otherwise it
                        // waits for execute to notify.
                        if (entry == null) {
                            if (shuttingDown) return;
                        } else if (entry.task instanceof CapturableTask && !entry.done) {
                            // For example, with a 2000 ms timeout and an entry created 1500 ms
                            // ago, this waits up to 500 ms; a completion's notifyAll ends the wait
                            // sooner, and the loop re-checks everything.
                            long remaining = captureTimeoutNanos - (System.nanoTime() - entry.createdAt);
                            if (remaining <= 0) { fallback = true; break; }
                            TimeUnit.NANOSECONDS.timedWait(lock, remaining);
                            continue;
                        } else {
                            fallback = false;
                            break;
                        }
                        lock.wait();
                    }
                    // Marking the entry taken under the lock makes later capture returns,
                    // callbacks and cancellations leave its result alone.
                    queue.removeFirst();
                    entry.taken = true;
                    // Recorded so that getActiveCount counts this entry and shutdownNow or
                    // cancelCaptureTasks can notify it as cancelled.
                    running = entry;
                    lock.notifyAll();
                }
                try {
                    if (entry.task instanceof CapturableTask) {
                        CapturableTask capture = (CapturableTask) entry.task;
                        // On timeout or capture failure, cleanup runs before the fallback task is
                        // created.
                        if (fallback || entry.usesFallback) capture.cleanup();
                        Runnable follow = fallback || entry.usesFallback
                                ? capture.createFallbackTask() : entry.result;
                        // isStopped is checked just before running, so shutdownNow issued between
                        // taking and running skips the work.
                        if (follow != null && !isStopped()) follow.run();
                    } else if (!isStopped()) {
                        entry.task.run();
                    }
                } catch (Throwable failure) {
                    reportError(failure);
                } finally {
                    // Only completeCapture sets releaseOnFinish, and only for capture entries, so
                    // the cast holds; cleanup runs even if the result threw.
                    if (entry.releaseOnFinish) {
                        try {
                            ((CapturableTask) entry.task).cleanup();
                        } catch (Throwable cleanupFailure) {
                            reportError(cleanupFailure);
                        }
                    }
                    synchronized (lock) {
                        running = null;
                        lock.notifyAll();
                    }
                }
            }
        }

        /** Callback and watchdog completion may race; the first terminal decision wins. */
        public final void completeCapture(TaskEntry entry, Runnable result) {
            // A null callback result is ignored, so the entry still waits for the synchronous
            // return or the deadline.
            if (result == null) return;
            synchronized (lock) {
                if (!entry.taken && !entry.done && !stopNow) {
                    entry.result = result;
                    // Marks that the asynchronous result holds resources; the rule thread, or
                    // shutdownNow for an entry still queued, calls cleanup later.
                    entry.releaseOnFinish = true;
                    entry.done = true;
                    lock.notifyAll();
                }
            }
        }

        /**
         * Does nothing when errorHandler is null.
         */
        public final void reportError(Throwable failure) {
            // A sink failure must not convert task diagnostics into queue/executor failure.
            try {
                if (errorHandler != null) errorHandler.accept(failure);
            } catch (Throwable ignored) {
            }
        }

        /**
         * remaining is recomputed from a fixed deadline after each wake, so spurious or early
         * wakeups do not extend the total wait; a zero or negative timeout returns the current
         * state at once.
         */
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            long remaining = unit.toNanos(timeout);
            long deadline = System.nanoTime() + remaining;
            synchronized (lock) {
                while (!isTerminated()) {
                    if (remaining <= 0) return false;
                    TimeUnit.NANOSECONDS.timedWait(lock, remaining);
                    remaining = deadline - System.nanoTime();
                }
                return true;
            }
        }

        @Override public void close() { ExecutorSupport.close(this); }

        @Override
        public void execute(Runnable command) {
            if (command == null) throw new NullPointerException("command");
            synchronized (lock) {
                if (shuttingDown) throw new RejectedExecutionException("V3 executor is shut down");
                KeyedTask incoming = asTrackedTask(command);
                if (command instanceof ControlTask) {
                    if (countControlTasks() >= maxControlTasks) {
                        throw new RejectedExecutionException("V3 control event reservation is full");
                    }
                } else {
                    // A newer task with the same key replaces the queue tail.
                    TaskEntry last = queue.peekLast();
                    // Coalescing runs before the capacity checks, so a new task that replaces the
                    // tail is accepted even when the queue was full.
                    if (isRedundant(last, incoming)) {
                        queue.removeLast();
                        cancelTask(last);
                        coalescedCount++;
                    }
                    // Plain Runnables count as unconfirmed. With capacity 16, once 8 unconfirmed
                    // entries are queued a ninth is rejected even if the bounded queue has room.
                    if ((incoming == null || !incoming.isConfirmed())
                            && countUnconfirmedTasks() >= maxUnconfirmed) {
                        throw new RejectedExecutionException("V3 unconfirmed event reservation is full");
                    }
                    // A confirmed task may evict the oldest unclaimed unconfirmed task when the queue is full.
                    if (countBoundedTasks() >= maxQueuedTasks && incoming != null && incoming.isConfirmed()) {
                        for (java.util.Iterator<TaskEntry> iterator = queue.iterator(); iterator.hasNext();) {
                            TaskEntry candidate = iterator.next();
                            KeyedTask candidateTask = asTrackedTask(candidate.task);
                            if (!(candidate.task instanceof ControlTask) && !candidate.claimed
                                    && candidateTask != null
                                    && !candidateTask.isConfirmed() && !candidateTask.isPinned()) {
                                iterator.remove();
                                cancelTask(candidate);
                                evictedCount++;
                                break;
                            }
                        }
                    }
                    if (countBoundedTasks() >= maxQueuedTasks) {
                        throw new RejectedExecutionException("V3 bounded page event queue is full");
                    }
                }
                TaskEntry entry = new TaskEntry(command);
                // Queue position decides the order in which the RULE thread runs the entry.
                queue.addLast(entry);
                // The threads start inside the lock, so only one caller can start them.
                if (!started) {
                    started = true;
                    captureThread.start();
                    criticalCaptureThread.start();
                    ruleThread.start();
                }
                // Wakes the capture threads waiting for work and the rule thread waiting on an
                // empty queue.
                lock.notifyAll();
            }
        }

        @Override
        public boolean isShutdown() { synchronized (lock) { return shuttingDown; } }

        @Override
        public boolean isTerminated() {
            // True only after shutdown, and then either before any thread started or once all
            // three loops have finished.
            synchronized (lock) { return shuttingDown && (!started || finishedLoops == 3); }
        }

        public int getActiveCount() {
            // Counts captures in progress plus the entry the rule thread holds; an entry can be
            // both claimed and at the head, but inFlight and running are counted separately.
            synchronized (lock) { return inFlight.size() + (running == null ? 0 : 1); }
        }

        /**
         * taken is set on every call, while onCancelled is sent at most once per entry and only to
         * keyed tasks.
         */
        public final void cancelTask(TaskEntry entry) {
            entry.taken = true;
            if (entry.cancelNotified) return;
            entry.cancelNotified = true;
            KeyedTask task = asTrackedTask(entry.task);
            if (task != null) task.onCancelled();
        }

        @Override
        public void shutdown() {
            synchronized (lock) {
                shuttingDown = true;
                lock.notifyAll();
            }
        }

        @Override
        public List<Runnable> shutdownNow() {
            synchronized (lock) {
                shuttingDown = true;
                stopNow = true;
                List<Runnable> cancelled = new ArrayList<>();
                // In-flight entries are usually still queued as well; the set removes duplicates,
                // and cancelNotified also guards against a second notice.
                Set<TaskEntry> cleanupTasks = new HashSet<>(inFlight);
                for (TaskEntry entry : queue) {
                    cancelled.add(entry.task);
                    cleanupTasks.add(entry);
                    // These entries hold callback results that the rule thread will never run, so
                    // their cleanup happens here.
                    if (entry.releaseOnFinish) {
                        try {
                            ((CapturableTask) entry.task).cleanup();
                        } catch (Throwable cleanupFailure) {
                            reportError(cleanupFailure);
                        }
                    }
                }
                queue.clear();
                if (running != null && running.task instanceof CapturableTask) cleanupTasks.add(running);
                for (TaskEntry entry : cleanupTasks) cancelTask(entry);
                // The interrupt ends a timed wait or a blocking running task, and runGuarded then
                // ends the rule loop.
                if (started) ruleThread.interrupt();
                lock.notifyAll();
                return cancelled;
            }
        }

        /**
         * Removes queued capture entries, which include in-flight ones because claimed entries
         * stay queued, and marks all of them taken. A running capture entry is notified but keeps
         * running; control and plain tasks remain queued.
         */
        public void cancelCaptureTasks() {
            // Cancels every capture task, whether queued, in flight or running.
            synchronized (lock) {
                Set<TaskEntry> cancelled = new HashSet<>(inFlight);
                java.util.Iterator<TaskEntry> iterator = queue.iterator();
                while (iterator.hasNext()) {
                    TaskEntry entry = iterator.next();
                    if (entry.task instanceof CapturableTask) {
                        iterator.remove();
                        cancelled.add(entry);
                    }
                }
                if (running != null && running.task instanceof CapturableTask) cancelled.add(running);
                for (TaskEntry entry : cancelled) cancelTask(entry);
                lock.notifyAll();
            }
        }

        public final int countControlTasks() {
            int count = 0;
            for (TaskEntry entry : queue) if (entry.task instanceof ControlTask) count++;
            return count;
        }

        /**
         * Queue entries that count against maxQueuedTasks, meaning every entry that is not a
         * control task.
         */
        public final int countBoundedTasks() {
            return queue.size() - countControlTasks();
        }

        /**
         * Caller must hold lock. Uses the same rule as admission: every non-control entry that is
         * a plain Runnable or an unconfirmed keyed task.
         */
        public final int countUnconfirmedTasks() {
            int count = 0;
            for (TaskEntry entry : queue) {
                KeyedTask task = asTrackedTask(entry.task);
                if (!(entry.task instanceof ControlTask) && (task == null || !task.isConfirmed())) count++;
            }
            return count;
        }

        public int getControlTaskCount() { synchronized (lock) { return countControlTasks(); } }
        /** Number of queued tasks replaced by a newer task with the same key. */
        public long getCoalescedCount() { synchronized (lock) { return coalescedCount; } }
        /** Number of unconfirmed queued tasks evicted to make room for confirmed ones. */
        public long getEvictedCount() { synchronized (lock) { return evictedCount; } }

        /**
         * Counts eligible keyed entries of every kind, control tasks included.
         */
        public int countReady() {
            synchronized (lock) {
                int count = 0;
                for (TaskEntry entry : queue) {
                    KeyedTask task = asTrackedTask(entry.task);
                    if (task != null && task.isEligible()) count++;
                }
                return count;
            }
        }

        public final boolean isStopped() { synchronized (lock) { return stopNow; } }

        public LinkedBlockingDeque<Runnable> snapshotQueue() {
            synchronized (lock) {
                // The capacity equals the most entries execute can admit, so addLast cannot exceed
                // it.
                LinkedBlockingDeque<Runnable> snapshot = new LinkedBlockingDeque<>(maxQueuedTasks + maxControlTasks);
                for (TaskEntry entry : queue) snapshot.addLast(entry.task);
                return snapshot;
            }
        }
    }

    /** Ordered work whose long-running production must not block the RULE thread. */
    public interface CapturableTask extends KeyedTask {
        Runnable createCaptureTask();
        /**
         * Called on the rule thread after cleanup when the capture failed or missed its deadline;
         * a null return runs nothing.
         */
        Runnable createFallbackTask();
        /** Releases resources held by the capture. */
        void cleanup();
        /**
         * The default builds the result synchronously on the capture thread and ignores both the
         * callback and the deadline; the returned Runnable runs later on the rule thread.
         */
        default Runnable captureWithTimeout(Consumer<Runnable> onReady, long deadlineNanos) {
            return createCaptureTask();
        }
    }
    /** Control work with its own queue reservation; it is never coalesced or evicted. */
    public interface ControlTask extends KeyedTask {}
    /** Task with a key used for coalescing. */
    public interface KeyedTask extends Runnable {
        /**
         * A null key never coalesces.
         */
        String getKey();
        /** Called at most once when the task is cancelled. */
        void onCancelled();
        default boolean isDeferred() { return false; }
        /**
         * Eligible tasks are never coalesced, are counted by countReady and, by default, are also
         * confirmed.
         */
        boolean isEligible();
        default String getLabel() { return null; }
        /** Confirmed tasks are exempt from the unconfirmed reservation and from eviction. */
        default boolean isConfirmed() { return isEligible(); }
        /** Pinned tasks never enter same-key coalescing or eviction. */
        default boolean isPinned() { return false; }
    }
}
