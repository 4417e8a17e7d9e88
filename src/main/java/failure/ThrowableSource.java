/*
 * Abstract base whose subclasses supply a Throwable via getThrowable.
 */
package failure;

public abstract class ThrowableSource {
    public abstract Throwable getThrowable();
}
