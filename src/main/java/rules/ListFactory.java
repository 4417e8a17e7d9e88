/*
 * Builds a fixed-size four-element list from its arguments via Arrays.asList.
 */
package rules;

import java.util.Arrays;

import java.util.List;

/**
 * 四元素列表构造。
 */
public final class ListFactory {
    public static List listOf(Object first, Object second, Object third, Object fourth) {
        return Arrays.asList(new Object[]{first, second, third, fourth});
    }
}
