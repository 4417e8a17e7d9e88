/*
 * Holds the last title, text and tag given to remember, so a caller can skip work when isDifferent
 * reports no change; invalidate returns the cache to its empty state.
 */
package app.bookkeeping.popup;

import java.util.Objects;

/**
 * 缓存上一次记录的三个字符串，用于判断内容是否变化。
 */
public final class NotificationCache {
    public String cachedTitle;
    public String cachedText;
    public String cachedTag;
    /**
     * Separates an empty cache from one that remembered nulls: after remember(null, null, null),
     * isDifferent(null, null, null) is false, but on a fresh or invalidated cache it is true.
     */
    public boolean cached;

    /** 未缓存或任一值与缓存不同时返回 true。 */
    public boolean isDifferent(String title, String text, String tag) {
        return !cached
                || !Objects.equals(this.cachedTitle, title)
                || !Objects.equals(this.cachedText, text)
                || !Objects.equals(this.cachedTag, tag);
    }

    /** 更新缓存。 */
    public void remember(String title, String text, String tag) {
        this.cachedTitle = title;
        this.cachedText = text;
        this.cachedTag = tag;
        this.cached = true;
    }

    /** 清除缓存。 */
    public void invalidate() {
        this.cachedTitle = null;
        this.cachedText = null;
        this.cachedTag = null;
        this.cached = false;
    }
}
