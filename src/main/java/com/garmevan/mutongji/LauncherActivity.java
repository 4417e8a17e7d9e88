/*
 * Routes each launch or new intent either to the diagnostics screen or to the app's active
 * launcher component, then finishes itself. It copies the incoming intent, lets the bookkeeping
 * bridge consume any data URI, and checks startup diagnostics for a crash loop. A one-shot
 * recovery retry flag, set by armRecoveryRetry, is cleared on every routing pass.
 */
package com.garmevan.mutongji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.bridge.BookkeepingBridge;
import app.util.StartupDiagnostics;

/**
 * 固定入口 Activity，负责转发到主入口或诊断页。
 */
public final class LauncherActivity extends Activity {
  public static final String DIAGNOSTICS_ACTION = "com.garmevan.mutongji.action.DIAGNOSTICS";
  public static final String QUICK_ADD_ACTION = "com.garmevan.mutongji.action.QUICK_ADD";
  /**
   * Static one-shot switch: a recovery_retry extra counts only while this is true, and routeLaunch
   * resets it on every call.
   */
  public static boolean recoveryRetryArmed = false;

  public static void armRecoveryRetry() {
    recoveryRetryArmed = true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    routeLaunch(getIntent());
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent in step with the latest launch before routing it.
    setIntent(intent);
    routeLaunch(intent);
  }

  public final void routeLaunch(Intent incomingIntent) {
    StartupDiagnostics telemetryTracker = StartupDiagnostics.getInstance(this);
    boolean hasCrash = telemetryTracker.checkCrashLoop();
    // Copying leaves the caller's intent untouched, and a null intent becomes an empty one;
    // dropping CLEAR_TASK stops the forwarded launch from wiping the existing task.
    Intent nextIntent = incomingIntent == null ? new Intent() : new Intent(incomingIntent);
    nextIntent.setFlags(nextIntent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TASK);

    BookkeepingBridge storage = BookkeepingBridge.getInstance();
    if (storage.handleUri(nextIntent.getData())) {
      // Once the bridge has handled the URI, it is cleared so the next activity does not process
      // it again.
      nextIntent.setData(null);
    }
    String nextAction = nextIntent.getAction();
    if (QUICK_ADD_ACTION.equals(nextAction)) {
      storage.resume();
    }

    // Example: the extra is true but the flag is not armed, so this is false and a crash loop
    // still goes to diagnostics.
    boolean recoveryRetry =
        nextIntent.getBooleanExtra("recovery_retry", false) && recoveryRetryArmed;
    recoveryRetryArmed = false;
    nextIntent.removeExtra("recovery_retry");

    boolean diagnosticsRequest = DIAGNOSTICS_ACTION.equals(nextAction);
    if (diagnosticsRequest || DiagnosticActivity.isExportActive()
        || (hasCrash && !recoveryRetry && !telemetryTracker.isUserRequested())) {
      Intent diagnosticIntent = new Intent(this, DiagnosticActivity.class);
      // True only when a crash loop, not an explicit diagnostics action, caused the redirect.
      diagnosticIntent.putExtra("auto_triggered", !diagnosticsRequest && hasCrash);
      diagnosticIntent.putExtra("failure_count", telemetryTracker.getFailureCount());
      diagnosticIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      telemetryTracker.onBackgroundInterrupted();
      telemetryTracker.recordStage("diagnostics_auto");
      startActivity(diagnosticIntent);
      finish();
      return;
    }
    if (recoveryRetry) {
      telemetryTracker.retryStartup();
      // Restores the extra removed above, so the target sees a retry only after it passed the
      // armed check.
      nextIntent.putExtra("recovery_retry", true);
    }

    // Forward to whichever launcher component is currently active, falling back to MainActivity
    // (also when the active one is this entry itself).
    Intent launcherIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launcherIntent != null && launcherIntent.getComponent() != null
        && !getClass().getName().equals(launcherIntent.getComponent().getClassName())) {
      nextIntent.setComponent(launcherIntent.getComponent());
    } else {
      nextIntent.setClass(this, MainActivity.class);
    }
    nextIntent.removeCategory(Intent.CATEGORY_LAUNCHER);
    // Custom actions become MAIN so the target opens normally; nextAction still holds the original
    // value.
    if (QUICK_ADD_ACTION.equals(nextAction) || DIAGNOSTICS_ACTION.equals(nextAction)) {
      nextIntent.setAction(Intent.ACTION_MAIN);
    }
    // Brings an existing target instance forward instead of stacking a new one.
    nextIntent.addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(nextIntent);
    finish();
  }
}
