/*
 * Each hasNext, next and remove call goes straight to the backing iterator, with next passing the
 * element through transform. Transformation is lazy, happening on every next call, and nothing is
 * cached.
 */
package collect;

import base.Checks;

import compat.GwtCompatible;

import java.util.Iterator;

/**
 * An Iterator that passes every element of a backing Iterator through {@link #transform}.
 */
@NonnullByDefault
@GwtCompatible
public abstract class TransformingIterator<F, T> implements Iterator<T> {
  public final Iterator<? extends F> backing;

  public TransformingIterator(Iterator<? extends F> backing) {
    // A null backing iterator fails here at construction rather than on first use.
    this.backing = Checks.checkNotNull(backing);
  }

  @ParameterNullness
  public abstract T transform(@ParameterNullness F from);

  @Override
  public final boolean hasNext() {
    return backing.hasNext();
  }

  @Override
  @ParameterNullness
  public final T next() {
    return transform(backing.next());
  }

  @Override
  public final void remove() {
    // Removes the backing's last returned source element, under the backing iterator's own rules.
    backing.remove();
  }
}
