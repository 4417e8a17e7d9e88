package app.core;

import app.markers.ApiMarker;

/**
 * Map key/value pair to int primitive function.
 */
@CoreMarker
@ApiMarker
public interface KeyValueIntFunction<K, V> {

    /**
     * Applies this function to the given key value.
     *
     * @param key   the key
     * @param value the value
     *
     * @return the function result
     */
    int applyAsInt(K key, V value);
}
