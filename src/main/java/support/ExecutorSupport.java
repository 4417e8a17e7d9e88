package support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * ExecutorService.close for executors on Android, whose ExecutorService has no default close():
 * shuts the executor down and waits until its tasks have finished.
 */
public final class ExecutorSupport {
    private ExecutorSupport() {
    }

    /**
     * An interrupt while waiting cancels the remaining tasks once (shutdownNow); the wait goes on
     * and the thread's interrupt status is set again at the end.
     */
    public static void close(ExecutorService executor) {
        if (executor.isTerminated()) {
            return;
        }
        executor.shutdown();
        boolean interrupted = false;
        while (!executor.isTerminated()) {
            try {
                executor.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                if (!interrupted) {
                    executor.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
