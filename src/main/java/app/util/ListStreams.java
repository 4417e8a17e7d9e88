package app.util;

import java.util.Collection;
import java.util.stream.Stream;

/** A stream over a collection (what older callers reached through a desugaring helper). */
public final class ListStreams {
    private ListStreams() {
    }

    public static <T> Stream<T> stream(Collection<T> collection) {
        return collection.stream();
    }
}
