/*
 * Static helper returning the Throwable that a ThrowableSource supplies.
 */
package failure;

public final class ThrowableUtils {
    public static Throwable unwrap(ThrowableSource throwableSource) {
        return throwableSource.getThrowable();
    }
}
