/*
 * Runs one String-producing supplier at a time on workExecutor and hands its result to the
 * consumer on resultExecutor, holding at most one follow-up request. While a request is in flight,
 * submit puts the new one in next, replacing any queued request; deliverResult later starts it.
 * The generation counter ties each request to the cancel epoch it was submitted in, so cancel
 * stops delivery of the in-flight result and discards the queue. Debouncer separately delays a
 * Runnable through a Scheduler.
 */
package com.garmevan.mutongji.services;

import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class TaskApi {
    public final Executor workExecutor;
    public final Executor resultExecutor;
    public long generation;
    public PendingRequest current;
    public PendingRequest next;

    public TaskApi(Executor workExecutor, Executor resultExecutor) {
        this.workExecutor = workExecutor;
        this.resultExecutor = resultExecutor;
    }

    public void submit(Supplier<String> supplier, Consumer<String> consumer) {
        PendingRequest request = new PendingRequest(generation, supplier, consumer);
        if (current != null) {
            next = request;
            return;
        }
        start(request);
    }

    public void cancel() {
        // Bumping the generation is what suppresses the consumer for the current request; the
        // cancelled flag only lets the worker skip the supplier if it has not begun.
        generation++;
        if (current != null) {
            current.cancelled = true;
        }
        next = null;
    }

    public final void start(PendingRequest request) {
        current = request;
        try {
            // If the executor throws a runtime exception, the consumer gets null synchronously on
            // this thread.
            workExecutor.execute(() -> runSupplier(request));
        } catch (RuntimeException ignored) {
            deliverResult(request, null);
        }
    }

    public final void runSupplier(PendingRequest request) {
        String value = null;
        try {
            if (!request.cancelled) {
                value = request.supplier.get();
            }
        } catch (RuntimeException ignored) {
            value = null;
        } finally {
            String result = value;
            resultExecutor.execute(() -> complete(request, result));
        }
    }

    public final void complete(PendingRequest request, String value) {
        deliverResult(request, value);
    }

    public final void deliverResult(PendingRequest request, String value) {
        if (current != request) {
            return;
        }

        current = null;
        PendingRequest queued = next;
        next = null;
        try {
            if (request.generation == generation) {
                request.consumer.accept(value);
            }
        } finally {
            // Runs even if the consumer throws; current == null fails when the consumer itself
            // submitted a request, which started directly and replaces the queued one.
            if (queued != null && queued.generation == generation && current == null) {
                start(queued);
            }
        }
    }

    public static final class PendingRequest {
        /**
         * Volatile because cancel writes it while runSupplier reads it on the work executor.
         */
        public volatile boolean cancelled;
        public final long generation;
        public final Supplier<String> supplier;
        public final Consumer<String> consumer;

        public PendingRequest(long generation, Supplier<String> supplier, Consumer<String> consumer) {
            this.generation = generation;
            this.supplier = supplier;
            this.consumer = consumer;
        }
    }

    public static final class Debouncer {
        public final Scheduler scheduler;
        public final long delayMillis;
        public ScheduledTask scheduled;

        public interface Scheduler {
            void postDelayed(Runnable task, long delayMillis);

            void removeCallbacks(Runnable task);
        }

        public Debouncer(Scheduler scheduler, long delayMillis) {
            this.scheduler = scheduler;
            this.delayMillis = delayMillis;
        }

        public void schedule(Runnable runnable) {
            cancel();
            ScheduledTask task = new ScheduledTask(runnable);
            scheduled = task;
            // Scheduling first runs any still-pending task, so an earlier runnable is run early
            // rather than dropped.
            scheduler.postDelayed(task.cancelTask, delayMillis);
        }

        // Runs the pending task right away, if there is one.
        public void cancel() {
            ScheduledTask pending = scheduled;
            if (pending != null) {
                runIfCurrent(pending);
            }
        }

        public final void runIfCurrent(ScheduledTask task) {
            if (scheduled != task) {
                return;
            }

            // Clearing scheduled before running lets the task call schedule again, and the
            // identity check stops the posted callback from rerunning a task already run or
            // replaced.
            scheduled = null;
            scheduler.removeCallbacks(task.cancelTask);
            task.task.run();
        }

        public final class ScheduledTask {
            public final Runnable cancelTask;
            public final Runnable task;

            public ScheduledTask(Runnable task) {
                cancelTask = () -> fire();
                this.task = task;
            }

            public final void fire() {
                runIfCurrent(this);
            }
        }
    }
}
