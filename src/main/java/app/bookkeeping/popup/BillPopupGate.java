/*
 * Admits at most one automatic bill popup at a time and suppresses repeats of the same bill key.
 * open returns a nonzero token only when getBlockReason finds nothing blocking. The popup must
 * claim that token within CLOSE_WINDOW_MS, or expireStale releases it. close records the key's
 * close time in recentEvents for the cooldown checks, and reset clears the active slot. A token of
 * 0 always means none.
 */
package app.bookkeeping.popup;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BillPopupGate {
    public static final BillPopupGate INSTANCE = new BillPopupGate();
    public static final long COOLDOWN_MS = 10_000L;
    public static final long CLOSE_WINDOW_MS = 10_000L;
    public static final int MAX_RECENT_KEYS = 256;

    public static final String POPUP_TOKEN_KEY = "automaticBillPopupToken";

    /**
     * The counter is incremented before each use, so the first token is 1 and issued tokens never
     * equal the 0 sentinel.
     */
    public long tokenCounter;
    public long activeToken;
    public String activeKey;
    public long activeStartMs;
    public boolean claimed;
    public boolean closed;
    /**
     * Maps each key to its close time in insertion order. close re-inserts a key, so the first
     * entry is always the key closed longest ago.
     */
    public final Map<String, Long> recentEvents = new LinkedHashMap<>();

    public synchronized boolean claim(long expectedToken, long nowMs) {
        expireStale(nowMs);
        // Succeeds once per token. A zero, superseded or already-claimed token returns false, and
        // an unclaimed token older than CLOSE_WINDOW_MS has already been expired by the call
        // above.
        if (expectedToken == 0L || expectedToken != activeToken || claimed) return false;
        claimed = true;
        return true;
    }

    public synchronized long open(String key, long eventTimestamp, long nowMs) {
        if (getBlockReason(key, eventTimestamp, nowMs) != null) return 0L;
        tokenCounter++;
        activeToken = tokenCounter;
        activeKey = key;
        activeStartMs = nowMs;
        claimed = false;
        closed = false;
        return activeToken;
    }

    public synchronized void close(long token, long nowMs) {
        // close leaves the token active. Only reset, or expiry of an unclaimed token, frees the
        // slot, so until then other keys still get "popup_busy".
        if (token == 0L || token != activeToken || closed) return;
        closed = true;
        recentEvents.remove(activeKey);
        recentEvents.put(activeKey, nowMs);
        // Past MAX_RECENT_KEYS the oldest-closed key is evicted, which keeps the map at 256
        // entries or fewer.
        if (recentEvents.size() > MAX_RECENT_KEYS) {
            Iterator<String> it = recentEvents.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    /**
     * 弹窗打开后 10 秒内仍未被 claim 时，释放当前 token。
     */
    public final void expireStale(long nowMs) {
        if (activeToken != 0L && !claimed && nowMs - activeStartMs >= CLOSE_WINDOW_MS) {
            reset(activeToken);
        }
    }

    public synchronized boolean isActive(long nowMs) {
        expireStale(nowMs);
        return activeToken != 0L;
    }

    public synchronized String getBlockReason(String key, long eventTimestamp, long nowMs) {
        expireStale(nowMs);
        Long recentAt = recentEvents.get(key);
        if (recentAt != null) {
            // Example for a key closed at recentAt=100000: an event stamped 95000 or 105000 is
            // "old_event". An event stamped 112000 passes that check, but at nowMs=108000 it still
            // gets "closed_cooldown".
            if (eventTimestamp <= recentAt || eventTimestamp - recentAt < COOLDOWN_MS) {
                return "old_event";
            }
            if (nowMs - recentAt < CLOSE_WINDOW_MS) {
                return "closed_cooldown";
            }
        }
        if (activeToken != 0L) {
            // A popup already open for the same key reports "same_bill_active"; any other key
            // reports "popup_busy".
            return key.equals(activeKey) ? "same_bill_active" : "popup_busy";
        }
        return null;
    }

    public synchronized void reset(long token) {
        // Only the current token can reset, so a stale token cannot clear a newer popup.
        if (token == 0L || token != activeToken) return;
        activeToken = 0L;
        activeKey = null;
        claimed = false;
        closed = false;
    }
}
