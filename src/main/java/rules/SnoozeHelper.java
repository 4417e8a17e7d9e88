/*
 * Holds pure decision helpers for a capture and snooze flow: a readiness verdict for a state
 * value, mapping a flow action to a capture choice or a snooze delay, the delay to the next local
 * midnight, a compare-and-set counter step, and a change test between two rule results. Every
 * method is static and reads only its arguments, so callers pass in the current time and time
 * zone.
 */
package rules;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 纯逻辑判定与时间计算，无 Android 依赖。
 */
public final class SnoozeHelper {
    /**
     * 状态判定结果。
     */
    public enum Verdict {
        READY,
        WAIT,
        REJECT
    }

    /**
     * 流程动作。
     */
    public enum FlowAction {
        GIVE_UP,
        RECOGNIZE,
        SNOOZE
    }

    /**
     * 决定本次是否需要（重新）抓取。
     */
    public enum CaptureAction {
        NONE,
        REUSE_MATCH_CAPTURE,
        RECAPTURE_AND_RECOGNIZE
    }

    /** 未取消且计数仍为 expected 时原子地加一。 */
    public static boolean advanceIfCurrent(AtomicLong counter, long expected, boolean cancelled) {
        // compareAndSet fails if another thread already moved the counter, so only one caller per
        // expected value advances; a cancelled call returns false without touching the counter.
        return !cancelled && counter.compareAndSet(expected, 1L + expected);
    }

    // ---------- 纯值分类 ----------

    public static Verdict verdict(String state, String baselineTaskId, String stateTaskId,
                                  long nowMillis, long deadlineMillis) {
        if (state == null || state.isEmpty()) {
            return Verdict.REJECT;
        }
        // The order matters: a state equal to stateTaskId is READY even past the deadline;
        // otherwise a non-empty stateTaskId that differs from the baseline, or reaching the
        // deadline, rejects, and anything else waits.
        if (state.equals(stateTaskId)) {
            return Verdict.READY;
        }
        if ((stateTaskId != null && !stateTaskId.isEmpty() && !stateTaskId.equals(baselineTaskId))
                || nowMillis >= deadlineMillis) {
            return Verdict.REJECT;
        }
        return Verdict.WAIT;
    }

    // ---------- 纯动作映射（无 Android 依赖） ----------

    /** 仅识别动作需要抓取：可复用时复用首次抓取结果，否则重新抓取并识别。 */
    public static CaptureAction captureAction(FlowAction action, boolean reuseCapture) {
        if (action != FlowAction.RECOGNIZE) {
            return CaptureAction.NONE;
        }
        if (reuseCapture) {
            return CaptureAction.REUSE_MATCH_CAPTURE;
        }
        return CaptureAction.RECAPTURE_AND_RECOGNIZE;
    }

    // ---------- 纯时间计算（入参传入，不读偏好） ----------

    /**
     * 距下一个本地零点（00:00）的毫秒数。
     *
     * @param now  当前时间
     * @param zone 时区
     */
    public static long millisUntilNextDay(long now, java.util.TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(now);
        // Adding a day before zeroing the time fields gives the next midnight, e.g. now at 23:30
        // local yields 30 minutes; Calendar rolls months and years over.
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // At exactly midnight the result is a full day, not zero.
        return Math.max(0L, c.getTimeInMillis() - now);
    }

    /** 未强制且两值相等时返回 true（纯判定）。 */
    public static boolean sameUnforced(long append, long cooldownMs, boolean threeRule) {
        return !threeRule && append == cooldownMs;
    }

    /** 在 {@link #isSameUnforced} 成立且 {@code matched} 为真时返回 true（纯判定）。 */
    public static boolean matchesAndFlag(long threeRuleMatchedTo, long nowMillis, boolean threeRuleSameUnforced,
                                          boolean matched) {
        return isSameUnforced(threeRuleMatchedTo, nowMillis, threeRuleSameUnforced) && matched;
    }

    /** 未强制且两值相等时返回 true（纯判定）。 */
    public static boolean isSameUnforced(long lastUptime, long cooldownMs, boolean force) {
        return !force && lastUptime == cooldownMs;
    }

    /** 静默动作时返回非负的静默时长，其余动作返回 0。 */
    public static long snoozeDelay(FlowAction action, long snoozeDelayMillis) {
        if (action == FlowAction.SNOOZE) {
            return Math.max(0L, snoozeDelayMillis);
        }
        return 0L;
    }

    /** 快照相对上一帧是否有变化；上一帧为空时返回 false。 */
    public static boolean hasChanged(RuleEngine.Result lastSnapshot, RuleEngine.Result snapshot) {
        // A null previous result yields false; a null current result after a non-null previous one
        // counts as a change, as does different text or a different flow generation.
        return lastSnapshot != null && (snapshot == null ||
                !lastSnapshot.getText().equals(snapshot.getText()) ||
                lastSnapshot.getFlowGeneration() != snapshot.getFlowGeneration());
    }
}
