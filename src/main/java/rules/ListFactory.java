package rules;

import util.Lists;

import java.util.List;

/**
 * 四元素列表构造。
 */
public final class ListFactory {
    /**
     * Returns the four arguments in order as a raw List.
     */
    public static List listOf(Object first, Object second, Object third, Object fourth) {
        return Lists.asList(new Object[]{first, second, third, fourth});
    }
}
