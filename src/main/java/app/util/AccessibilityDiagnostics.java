package app.util;

import android.content.Context;
import android.os.Build;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;
import com.tencent.mmkv.MMKV;

import java.util.Map;

import accessibility.rule.sync.EltaRioManager;

/**
 * The plain-text accessibility report the settings page shows and copies (Dart `getAccessibilityDiagnostics`).
 */
public final class AccessibilityDiagnostics {

    public static String exportDiagnostics(Context context) {
        StringBuilder report = new StringBuilder();
        report.append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" sdk=").append(Build.VERSION.SDK_INT).append('\n');
        report.append("accessibility_enable=")
                .append(MMKV.defaultMMKV().decodeBool("accessibility_enable", false)).append('\n');
        report.append("service_enabled=")
                .append(AccessibilityUtil.isServiceEnabled(context, SelectToSpeakService.class))
                .append(" service_running=").append(SelectToSpeakService.isRunning()).append('\n');
        report.append("log_dropped=").append(FileLogger.getDroppedCount()).append('\n');
        appendMap(report, "rule_sync", EltaRioManager.getInstance().getStatus());
        appendMap(report, "startup", StartupDiagnostics.getInstance(context).snapshot());
        report.append("exit_reasons=").append(ProcessExitDiagnostics.describeExitReasons(context)).append('\n');
        return report.toString();
    }

    private static void appendMap(StringBuilder report, String prefix, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            report.append(prefix).append('.').append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
    }
}
