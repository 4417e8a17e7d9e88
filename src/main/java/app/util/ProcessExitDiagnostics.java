/*
 * Records and reports why earlier processes of this app exited, using the exit-info APIs available
 * from Android R. setProcessState stores an "accessibility:"-prefixed state in the current
 * process's state summary, which the system keeps with that process's later exit record.
 * describeExitReasons reads up to five recent records and formats each through formatExitInfo, and
 * decodeProcessState turns the stored bytes back into a state name. logExitReasonsOnce writes that
 * report to FileLogger once per process, and failures become one-line result strings instead of
 * exceptions.
 */
package app.util;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ProcessExitDiagnostics {
    /**
     * Set by the first call that passes the context and SDK checks, so a call with a null context
     * does not use up the single report.
     */
    public static final AtomicBoolean reported = new AtomicBoolean();
    public static final String ACCESSIBILITY_PREFIX = "accessibility:";

    public static void logExitReasonsOnce(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        // compareAndSet lets only the first of several concurrent callers log.
        if (reported.compareAndSet(false, true)) {
            // Passing the report through "%s" keeps percent signs in it from being read as format
            // directives.
            FileLogger.getInstance().logAsync("%s", describeExitReasons(context));
        }
    }

    public static void setProcessState(Context context, String state) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        try {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager != null) {
                // Any state outside the allowed set is stored as "unknown", so values written here
                // always decode to a known name.
                String normalized = isKnownState(state) ? state : "unknown";
                manager.setProcessStateSummary((ACCESSIBILITY_PREFIX + normalized)
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable error) {
            // Only the error type is logged, and the caller is never interrupted.
            FileLogger.getInstance().logAsync("进程状态诊断写入失败 type=%s", error.getClass().getSimpleName());
        }
    }

    /**
     * Used both when writing and when decoding, so both sides accept the same five names.
     */
    public static boolean isKnownState(String state) {
        return "service_created".equals(state) || "connected".equals(state)
                || "unbound".equals(state) || "destroyed".equals(state)
                || "unknown".equals(state);
    }

    public static String describeExitReasons(Context context) {
        if (context == null) {
            return describeResult("no_context");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return describeResult("unsupported_sdk");
        }
        try {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager == null) {
                return describeResult("manager_unavailable");
            }
            // A null package means this app, pid 0 means all of its processes, and 5 caps how many
            // records come back.
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(null, 0, 5);
            if (exits == null || exits.isEmpty()) {
                return describeResult("no_history");
            }
            // Keeps the loop at five entries even if the returned list is longer.
            int count = Math.min(exits.size(), 5);
            long now = System.currentTimeMillis();
            StringBuilder summary = new StringBuilder(String.format(Locale.ROOT,
                    "%s records=%d lowMemoryReportSupported=%s",
                    describeResult("available"),
                    count,
                    ActivityManager.isLowMemoryKillReportSupported()));
            for (int i = 0; i < count; i++) {
                ApplicationExitInfo exit = exits.get(i);
                summary.append('\n').append(formatExitInfo(
                        exit.getTimestamp(),
                        exit.getPid(),
                        context.getPackageName().equals(exit.getProcessName()),
                        exit.getReason(),
                        exit.getStatus(),
                        exit.getImportance(),
                        exit.getPss(),
                        exit.getRss(),
                        now,
                        exit.getProcessStateSummary()));
            }
            return summary.toString();
        } catch (Throwable error) {
            return describeException(error);
        }
    }

    public static String formatExitInfo(long exitAtMillis, int pid, boolean mainProcess, int reason,
                                        int status, int importance, long pssKb, long rssKb,
                                        long nowMillis, byte[] processState) {
        // E.g. an exit at 1000 and now at 4000 give 3000; a timestamp after now gives 0, and a
        // timestamp of 0 or less gives -1.
        long ageMillis = exitAtMillis > 0 ? Math.max(0, nowMillis - exitAtMillis) : -1;
        return String.format(Locale.ROOT,
                "进程退出诊断: scope=process serviceCause=not_attributed exitAt=%d pid=%d mainProcess=%s"
                        + " reason=%s(%d) status=%d importance=%d pssKb=%d rssKb=%d ageMs=%d state=%s",
                exitAtMillis, pid, mainProcess, reasonName(reason), reason, status, importance,
                pssKb, rssKb, ageMillis, decodeProcessState(processState));
    }

    public static String decodeProcessState(byte[] processState) {
        // A process that never stored a summary yields "none".
        if (processState == null || processState.length == 0) {
            return "none";
        }
        String value = new String(processState, StandardCharsets.UTF_8);
        // E.g. "accessibility:connected" decodes to "connected", "accessibility:foo" to "invalid",
        // and bytes without the prefix to "unrecognized".
        if (!value.startsWith(ACCESSIBILITY_PREFIX)) {
            return "unrecognized";
        }
        String state = value.substring(ACCESSIBILITY_PREFIX.length());
        return isKnownState(state) ? state : "invalid";
    }

    public static String reasonName(int reason) {
        switch (reason) {
        case ApplicationExitInfo.REASON_ANR:
            return "anr";
        case ApplicationExitInfo.REASON_CRASH:
            return "java_crash";
        case ApplicationExitInfo.REASON_CRASH_NATIVE:
            return "native_crash";
        case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
            return "dependency_died";
        case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
            return "excessive_resource";
        case ApplicationExitInfo.REASON_EXIT_SELF:
            return "exit_self";
        case ApplicationExitInfo.REASON_FREEZER:
            return "freezer";
        case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
            return "initialization_failure";
        case ApplicationExitInfo.REASON_LOW_MEMORY:
            return "low_memory";
        case ApplicationExitInfo.REASON_OTHER:
            return "other";
        case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
            return "package_state_change";
        case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
            return "package_updated";
        case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
            return "permission_change";
        case ApplicationExitInfo.REASON_SIGNALED:
            return "signaled";
        case ApplicationExitInfo.REASON_USER_REQUESTED:
            return "user_requested";
        case ApplicationExitInfo.REASON_USER_STOPPED:
            return "user_stopped";
        // Codes not listed here are labelled "unknown", while formatExitInfo still prints the raw
        // number beside the name.
        default:
            return "unknown";
        }
    }

    public static String describeException(Throwable error) {
        // A SecurityException is reported apart from other failures, and only the exception's
        // simple class name is included, never its message.
        String result = error instanceof SecurityException ? "permission_denied" : "read_failed";
        return describeResult(result) + " type=" + error.getClass().getSimpleName();
    }

    public static String describeResult(String result) {
        // Every line shares this prefix, so the report lines can be found together in the log.
        return "进程退出诊断: scope=process serviceCause=not_attributed result=" + result;
    }
}
