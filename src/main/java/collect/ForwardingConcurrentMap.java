/*
 * ConcurrentMap whose four atomic operations, putIfAbsent, both remove and replace forms, go
 * straight to the map from R3(), with no added behavior. Subclasses supply that delegate; results
 * and nulls are exactly those of the delegate.
 */
package collect;

import com.google.common.collect.w_2;

import compat.GwtCompatible;

import lint.IgnorableResult;

import java.util.concurrent.ConcurrentMap;

import javax.annotation.CheckForNull;

/**
 * A {@link ConcurrentMap} that forwards its atomic operations to the map returned by
 * {@link #R3()}.
 */
@NonnullByDefault
@GwtCompatible
public abstract class ForwardingConcurrentMap<K, V> extends w_2<K, V>
    implements ConcurrentMap<K, V> {

  @Override
  @CheckForNull
  @IgnorableResult
  public V putIfAbsent(K key, V value) {
    return R3().putIfAbsent(key, value);
  }

  @Override
  @IgnorableResult
  public boolean remove(@CheckForNull Object key, @CheckForNull Object value) {
    return R3().remove(key, value);
  }

  @Override
  @CheckForNull
  @IgnorableResult
  public V replace(K key, V value) {
    return R3().replace(key, value);
  }

  @Override
  @IgnorableResult
  public boolean replace(K key, V oldValue, V newValue) {
    return R3().replace(key, oldValue, newValue);
  }

  /**
   * Redeclared abstract with a ConcurrentMap return type so the atomic calls above reach the
   * delegate's own methods.
   */
  @Override
  public abstract ConcurrentMap<K, V> R3();
}
