package collect;

import com.google.common.collect.g0_2;
import com.google.common.collect.i0_2;

import compat.GwtCompatible;
import compat.GwtIncompatible;
import compat.JvmOnly;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.annotation.CheckForNull;

/**
 * A collection view whose queries are forwarded to the collection returned by
 * {@link #delegate()}.
 */
@NonnullByDefault
@GwtCompatible(serializable = true, emulated = true)
public abstract class ForwardingCollectionView<E>
extends i0_2<E> {

  /**
   * Returns the collection that queries are forwarded to.
   */
  public abstract g0_2<E> delegate();

  @Override
  public boolean contains(@CheckForNull Object object) {
    return delegate().contains(object);
  }

  @Override
  public boolean isEmpty() {
    return delegate().isEmpty();
  }

  @Override
  public boolean r() {
    return delegate().r();
  }

  @Override
  public int size() {
    return delegate().size();
  }

  /**
   * Returns a {@link SerializedForm} holding the delegate.
   */
  @Override
  @GwtIncompatible
  @JvmOnly
  public Object y() {
    // Only the delegate is written to the stream, not this view or its fields.
    return new SerializedForm(delegate());
  }

  /**
   * Serializable holder of the delegate; {@link #resolve()} returns the delegate's b() view.
   */
  @GwtIncompatible
  @JvmOnly
  public static class SerializedForm implements Serializable {
    public static final long VERSION = 0L;
    public final g0_2<?> collection;

    public SerializedForm(g0_2<?> collection) {
      this.collection = collection;
    }

    public Object resolve() {
      // On reading back, the result is the delegate's b() view, not the delegate itself.
      return collection.b();
    }
  }

  /**
   * Always refuses to read an instance from a stream.
   */
  @GwtIncompatible
  @JvmOnly
  private void rejectStream(ObjectInputStream stream) throws InvalidObjectException {
    // This never returns normally, and its message points to SerializedForm.
    throw new InvalidObjectException("Use SerializedForm");
  }
}
