package support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** ExecutorService.close() as later JDKs define it; Android's ExecutorService has none. */
public final class ExecutorSupport {
    private ExecutorSupport() {
    }

    /** Shuts down, waits for the tasks to finish, and keeps an interrupt for the caller. */
    public static void close(ExecutorService executor) {
        boolean terminated = executor.isTerminated();
        if (!terminated) {
            executor.shutdown();
            boolean interrupted = false;
            while (!terminated) {
                try {
                    terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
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
}
