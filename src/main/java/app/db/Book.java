package app.db;

import java.util.function.Predicate;

/**
 * Retries a database step that failed for a passing reason (a locked database while Dart holds the file).
 */
public final class Book {
    public static final int MAX_ATTEMPTS = 3;
    public static final long RETRY_DELAY_MS = 150L;

    /**
     * Runs the task; a throwable that retryIf accepts runs it again after a short wait, up to MAX_ATTEMPTS in
     * all. Any other throwable, or the last one, is thrown on.
     */
    public static void withRetry(Runnable task, Predicate<Throwable> retryIf) {
        for (int attempt = 1; ; attempt++) {
            try {
                task.run();
                return;
            } catch (RuntimeException e) {
                if (attempt >= MAX_ATTEMPTS || !retryIf.test(e)) throw e;
            }
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting to retry", e);
            }
        }
    }
}
