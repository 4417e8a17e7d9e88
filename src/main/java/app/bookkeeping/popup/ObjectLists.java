/*
 * Wraps exactly six objects, in argument order, in a fixed-size list backed by an array.
 */
package app.bookkeeping.popup;

import java.util.List;

public final class ObjectLists {
    public static List listOf(Object first, Object second, Object third, Object fourth,
                              Object fifth, Object sixth) {
        return java.util.Arrays.asList(new Object[]{first, second, third, fourth, fifth, sixth});
    }
}
