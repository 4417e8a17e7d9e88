/*
 * Connects one Flutter method channel to native Android features: accessibility rule data and
 * pause records, rule recording sessions, floating bubble settings kept in MMKV, calendar inserts,
 * system settings screens, screenshots and bookkeeping queues. onAttachedToEngine has to run
 * before any call arrives, because it creates the channel, captures the application context and
 * builds the database executor that openDB and closeDB depend on. Most cases reply at once on the
 * platform thread. Database work runs on a single "native-database-channel" thread and slow rule
 * recording work on a single "accessibility-rule-channel" thread, and both post their replies back
 * through a main-looper Handler. Cases that open screens read activityBinding, which is set and
 * cleared as the host activity attaches and detaches.
 */
package app.bridge;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.garmevan.mutongji.DiagnosticActivity;
import com.garmevan.mutongji.MainActivity;
import com.garmevan.mutongji.MyApplication;
import com.garmevan.mutongji.ScreenshotPermissionRequestActivity;
import com.garmevan.mutongji.services.ActivationManager;
import com.garmevan.mutongji.services.FloatingBubbleService;
import com.garmevan.mutongji.services.FloatingMenuService;
import com.garmevan.mutongji.services.BubbleController;
import com.garmevan.mutongji.services.ScreenshotService;
import com.tencent.mmkv.MMKV;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.annotation.NonNull;

import accessibility.rule.sync.EltaRioManager;

import app.bookkeeping.popup.ManualCaptureApps;
import app.bookkeeping.popup.NotificationController;
import app.db.Book;
import app.prisato.PrisaTo;
import app.util.AccessibilityDiagnostics;
import app.util.AccessibilityUtil;
import app.util.EltaRioSound;
import app.util.FileLogger;
import app.util.NotificationPermissions;
import app.util.ShortcutPermissionUtil;
import app.util.StartupDiagnostics;
import app.util.TextRecognizer;

import org.greenrobot.eventbus.EventBus;

import events.ServiceEvent;

import rules.SnoozeStore;

/**
 * One instance serves as the channel handler, the activity-result listener and a plugin tied to
 * both the engine and activity lifecycles, so every case below shares the fields declared here.
 */
public class MethodChannelPlugin
        implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener,
        FlutterPlugin, ActivityAware {
    /**
     * The Dart side must use this same name, and both onAttachedToEngine and onDetachedFromEngine
     * build their channel from it.
     */
    public static final String CHANNEL_NAME = "com.garmevan/channel";
    /**
     * Fully qualified name of the receiver switched on and off by
     * setDailyReminderBootReceiverEnabled. It is resolved against appContext's own package, so the
     * receiver has to be declared in this app's manifest.
     */
    public static final String BOOT_RECEIVER_CLASS =
            "com.dexterous.flutterlocalnotifications.ScheduledNotificationBootReceiver";
    /**
     * Static, so it holds the channel of the most recently attached engine and other classes can
     * reach it. It is assigned in onAttachedToEngine and is not cleared on detach.
     */
    public static MethodChannel methodChannel;
    /**
     * Application context taken from the engine binding and used for services, the package manager
     * and the content resolver. It is null until onAttachedToEngine runs.
     */
    public Context appContext;
    /**
     * Non-null only while an activity is attached. Cases that call getActivity() on it expect an
     * activity to be present.
     */
    public ActivityPluginBinding activityBinding;
    /**
     * Single-threaded, so openDB and closeDB tasks run one at a time in the order they arrive. A
     * new executor is created on each engine attach.
     */
    public ExecutorService nativeDbExecutor;
    /**
     * Created eagerly so the field is usable before attach. It is single-threaded, so stop,
     * export, clear and diagnostics requests never overlap and run in arrival order.
     */
    public ExecutorService ruleExecutor =
            Executors.newSingleThreadExecutor(runnable ->
                    new Thread(runnable, "accessibility-rule-channel"));

    /**
     * Returns the user-visible label of a package. Null or empty input gives an empty string, and
     * a package that is not installed gives back its own package name, so a pause record for a
     * removed app still shows a readable identifier.
     */
    public final String getAppLabel(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return "";
        }
        try {
            PackageManager packageManager = appContext.getPackageManager();
            return packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(packageName, 0)
            ).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
            return packageName;
        }
    }

    /**
     * Lists every activity that answers an ACTION_MAIN intent carrying the given category, which
     * means every entry point a launcher of that kind would show. A flags value of 0 adds no extra
     * filtering.
     */
    public static List<ResolveInfo> queryLauncherActivities(PackageManager packageManager, String category) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(category);
        return packageManager.queryIntentActivities(intent, 0);
    }

    /**
     * Runs on ruleExecutor and posts both outcomes to the main looper, because Flutter results
     * must be delivered on the platform thread. Any exception becomes STOP_RULE_RECORDING_FAILED
     * carrying the exception message.
     */
    public final void stopRuleRecording(MethodChannel.Result result) {
        try {
            Map<String, Object> status = PrisaTo.getInstance().stopRecording(appContext);
            new Handler(Looper.getMainLooper()).post(() -> result.success(status));
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() -> result.error(
                    "STOP_RULE_RECORDING_FAILED", e.getMessage(), null));
        }
    }

    /**
     * Same pattern as stopRuleRecording: it runs on ruleExecutor, replies on the main looper, and
     * sends the exported session path as the success value.
     */
    public final void exportRuleSnapshots(MethodChannel.Result result) {
        try {
            String path = PrisaTo.getInstance().exportSession(appContext);
            new Handler(Looper.getMainLooper()).post(() -> result.success(path));
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() -> result.error(
                    "EXPORT_RULE_SNAPSHOTS_FAILED", e.getMessage(), null));
        }
    }

    /**
     * Replies with the number of snapshots deleted, posted to the main looper because this runs on
     * ruleExecutor.
     */
    public final void clearRuleSnapshots(MethodChannel.Result result) {
        int deletedCount = PrisaTo.getInstance().deleteSnapshots(appContext);
        new Handler(Looper.getMainLooper()).post(() -> result.success(deletedCount));
    }

    /**
     * Starts the floating menu service with fixed sample extras and the current time to preview
     * the bookkeeping popup. It returns early when overlay permission is missing or the menu is
     * already showing, and it prints and drops any exception.
     */
    public final void showFloatingKeepingTest() {
        try {
            if (!Settings.canDrawOverlays(appContext) || FloatingMenuService.isShowing()) {
                return;
            }

            Intent intent = new Intent(appContext, FloatingMenuService.class);
            intent.putExtra("amount", 12.5);
            intent.putExtra("income", 2);
            intent.putExtra("remark", "测试备注");
            intent.putExtra("date", System.currentTimeMillis());
            intent.putExtra("bid", 1);
            intent.putExtra("billExist", false);
            appContext.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Runs the task on the database executor and reports the outcome on the main thread.
    public final void runOnDbExecutor(MethodChannel.Result result, String errorCode, Runnable task) {
        // The handler is bound to the main looper, so each reply posted from the executor thread
        // reaches Flutter on the platform thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        nativeDbExecutor.execute(() -> {
            try {
                // The task runs on the database thread. Any exception is written to the file
                // logger under errorCode, and the same code is sent as the error result, so the
                // log entries and the Dart errors can be matched.
                task.run();
                mainHandler.post(() -> result.success(null));
            } catch (Exception e) {
                FileLogger.getInstance().logException(errorCode, e);
                mainHandler.post(() -> result.error(errorCode, e.getMessage(), null));
            }
        });
    }

    /**
     * Returning false means this plugin never claims an activity result, so other listeners still
     * receive it.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
        // Registers this instance with the binding so that activity results are routed through
        // onActivityResult.
        binding.addActivityResultListener(this);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // A fresh executor is built on each attach, because onDetachedFromEngine shuts the
        // previous one down and a shut-down executor rejects new tasks.
        nativeDbExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "native-database-channel"));
        // On the first attach the eagerly created executor is kept. It is replaced only after a
        // detach has shut it down.
        if (ruleExecutor.isShutdown()) {
            ruleExecutor = Executors.newSingleThreadExecutor(runnable ->
                    new Thread(runnable, "accessibility-rule-channel"));
        }
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
        // The application context is stored instead of an activity, so it stays valid across
        // activity changes.
        appContext = binding.getApplicationContext();
        methodChannel = channel;
    }

    @Override
    public void onDetachedFromActivity() {
        // The listener is removed before the field is cleared. This assumes onAttachedToActivity
        // ran first and left a binding.
        activityBinding.removeActivityResultListener(this);
        activityBinding = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is handled as a full detach.
        // onReattachedToActivityForConfigChanges registers the listener again through
        // onAttachedToActivity.
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // shutdown lets DB and rule tasks already queued finish but refuses new ones.
        nativeDbExecutor.shutdown();
        ruleExecutor.shutdown();
        // A new channel object with the same messenger and name is enough to unregister, because
        // handlers are keyed by channel name on the messenger.
        new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME).setMethodCallHandler(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Dispatches on the method name. Each case replies through result either directly or from
        // a posted task, and unknown names fall through to notImplemented.
        switch (call.method) {
            case "getAccessibilityAppInfo": {
                // Copies the rule ids grouped by package into a HashMap, so the reply is a
                // standard map the channel codec can encode.
                HashMap<String, String> pageDesc =
                        new HashMap<>(EltaRioManager.getInstance().getHelper().getRuleSet().ruleIdsByPackage());
                // Uses an empty-string default, and the null check below also turns a null return
                // into "".
                String disableApps = MMKV.defaultMMKV().decodeString("disable_apps", "");
                result.success(MapUtils.mapOf(
                        "app_page_desc", pageDesc,
                        "disable_apps", disableApps != null ? disableApps : ""
                ));
                break;
            }
            case "getAccessibilityOcrPauses": {
                // A new SnoozeStore is built per call. It is given the current time and the
                // current rule set, so the active pause entries are chosen against the rules
                // loaded right now.
                SnoozeStore snoozeStore = new SnoozeStore(appContext);
                List<Map<String, Object>> pauses = new ArrayList<>();
                for (SnoozeStore.SnoozeEntry entry : snoozeStore.loadActiveEntries(
                        System.currentTimeMillis(),
                        EltaRioManager.getInstance().getHelper().getRuleSet())) {
                    Map<String, Object> pause = new HashMap<>();
                    pause.put("ruleId", entry.getKey());
                    pause.put("ruleName", entry.getRuleName());
                    pause.put("packageName", entry.getPackageName());
                    // The app name goes through getAppLabel, so an uninstalled package appears
                    // under its package name.
                    pause.put("appName", getAppLabel(entry.getPackageName()));
                    pause.put("pausedUntilMillis", entry.getUntil());
                    pauses.add(pause);
                }
                result.success(pauses);
                break;
            }
            case "setAccessibilityOcrPause": {
                String ruleId = call.argument("ruleId");
                String mode = call.argument("mode");
                // The mode has to be a preset duration that SnoozeStore recognizes. A missing
                // ruleId or an unknown mode is rejected here with INVALID_ACCESSIBILITY_OCR_PAUSE
                // before the store is touched.
                if (ruleId == null || ruleId.isEmpty() || !SnoozeStore.isPresetDuration(mode)) {
                    result.error("INVALID_ACCESSIBILITY_OCR_PAUSE", "Missing ruleId or unsupported pause mode", null);
                    break;
                }
                // The device's default time zone is passed in, so presets are worked out against
                // local time. The rule set lets the store check the ruleId.
                boolean updated = new SnoozeStore(appContext).applySnooze(
                        ruleId,
                        mode,
                        System.currentTimeMillis(),
                        TimeZone.getDefault(),
                        EltaRioManager.getInstance().getHelper().getRuleSet()
                );
                // A false return is reported as ACCESSIBILITY_OCR_PAUSE_NOT_FOUND instead of a
                // success of false, so the Dart side sees it as an error.
                if (!updated) {
                    result.error("ACCESSIBILITY_OCR_PAUSE_NOT_FOUND", "The pause record is missing or expired", null);
                    break;
                }
                result.success(true);
                break;
            }
            case "clearAccessibilityOcrPause": {
                String ruleId = call.argument("ruleId");
                if (ruleId == null || ruleId.isEmpty()) {
                    result.error("INVALID_ACCESSIBILITY_OCR_PAUSE", "Missing ruleId", null);
                    break;
                }
                // Clearing needs only the ruleId. No mode or time is involved.
                new SnoozeStore(appContext).clearSnooze(ruleId);
                result.success(true);
                break;
            }
            case "getAccessibilityRuleRecordingApps": {
                PackageManager packageManager = appContext.getPackageManager();
                List<android.content.pm.ResolveInfo> resolveInfos = new ArrayList<>();
                // Both the phone launcher and the TV (leanback) launcher categories are queried.
                // An app that exposes both appears twice in resolveInfos until the deduplication
                // below removes the repeat.
                resolveInfos.addAll(queryLauncherActivities(packageManager, Intent.CATEGORY_LAUNCHER));
                resolveInfos.addAll(queryLauncherActivities(packageManager, Intent.CATEGORY_LEANBACK_LAUNCHER));
                List<Map<String, String>> apps = new ArrayList<>();
                Set<String> seenPackages = new HashSet<>();
                for (android.content.pm.ResolveInfo resolveInfo : resolveInfos) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    if (activityInfo == null) {
                        continue;
                    }
                    String packageName = activityInfo.packageName;
                    // Skips entries without a package, this app itself, and repeats.
                    // seenPackages.add returns false for a package already seen, so the first
                    // entry wins, which is the phone launcher one when both exist.
                    if (packageName == null || appContext.getPackageName().equals(packageName)
                            || !seenPackages.add(packageName)) {
                        continue;
                    }
                    Map<String, String> app = new HashMap<>();
                    app.put("packageName", packageName);
                    // The label comes from the resolved activity, not from the application.
                    app.put("label", resolveInfo.loadLabel(packageManager).toString());
                    apps.add(app);
                }
                // Sorts by label ignoring case, so "alpha" comes before "Beta". A missing label
                // sorts as an empty string.
                apps.sort(Comparator.comparing(
                        app -> app.getOrDefault("label", ""), String.CASE_INSENSITIVE_ORDER));
                result.success(apps);
                break;
            }
            case "getAccessibilityRuleRecordingStatus": {
                result.success(PrisaTo.getInstance().snapshotStatus(appContext));
                break;
            }
            case "startAccessibilityRuleRecording": {
                Object rawArgs = call.arguments;
                // Anything other than a map leaves args null, and every lookup below then yields
                // null.
                Map<String, Object> args = rawArgs instanceof Map
                        ? (Map<String, Object>) rawArgs : null;
                Object rawPackages = args == null ? null : args.get("packageNames");
                List<String> packageNames = new ArrayList<>();
                // A list of package names is accepted as it is. Its elements are cast to String
                // without checking.
                if (rawPackages instanceof List<?>) {
                    packageNames.addAll((List<String>) rawPackages);
                }
                // The single packageName key is used only when the list is missing or empty. For
                // example, {"packageName": "x"} gives ["x"], and when both keys are present the
                // list wins.
                if (packageNames.isEmpty()) {
                    Object rawPackageName = args == null ? null : args.get("packageName");
                    if (rawPackageName instanceof String) {
                        packageNames.add((String) rawPackageName);
                    }
                }
                Object rawMaxSnapshots = args == null ? null : args.get("maxSnapshots");
                // Numbers from Dart can arrive as Integer or Long, so any Number is accepted and
                // narrowed. A missing value becomes 0 for maxSnapshots and 0L for the duration
                // before startSession is called.
                Number maxSnapshotsNumber = rawMaxSnapshots instanceof Number
                        ? (Number) rawMaxSnapshots : null;
                Object rawDuration = args == null ? null : args.get("durationMillis");
                Number durationMillisNumber = rawDuration instanceof Number
                        ? (Number) rawDuration : null;

                // Unlike stop and export, starting a session runs synchronously on the platform
                // thread. An IllegalArgumentException becomes INVALID_RULE_RECORDING, and any
                // other exception becomes START_RULE_RECORDING_FAILED.
                try {
                    result.success(PrisaTo.getInstance().startSession(
                            appContext,
                            packageNames,
                            maxSnapshotsNumber == null ? 0 : maxSnapshotsNumber.intValue(),
                            durationMillisNumber == null ? 0L : durationMillisNumber.longValue()
                    ));
                } catch (IllegalArgumentException e) {
                    result.error("INVALID_RULE_RECORDING", e.getMessage(), null);
                } catch (Exception e) {
                    result.error("START_RULE_RECORDING_FAILED", e.getMessage(), null);
                }
                break;
            }
            case "stopAccessibilityRuleRecording": {
                // Stop, export and clear are queued on the same single thread. An export requested
                // right after a stop therefore runs only once the stop has finished.
                ruleExecutor.execute(() -> stopRuleRecording(result));
                break;
            }
            case "exportAccessibilityRuleSnapshots": {
                ruleExecutor.execute(() -> exportRuleSnapshots(result));
                break;
            }
            case "clearAccessibilityRuleSnapshots": {
                ruleExecutor.execute(() -> clearRuleSnapshots(result));
                break;
            }
            case "setScreenshotStopAfterCapture": {
                Object arguments = call.arguments;
                // Only a Boolean argument is accepted. The value the setter returns is sent back
                // as the reply.
                if (!(arguments instanceof Boolean)) {
                    result.error("INVALID_SCREENSHOT_SETTING", "Expected a boolean", null);
                    break;
                }
                result.success(ScreenshotService.setStopAfterCapture((Boolean) arguments));
                break;
            }
            case "setEltaRioSoundEnabled": {
                Object arguments = call.arguments;
                if (!(arguments instanceof Boolean)) {
                    result.error("INVALID_AUTO_BILL_SOUND_SETTING", "Expected a boolean", null);
                    break;
                }
                result.success(EltaRioSound.setEnabled((Boolean) arguments));
                break;
            }
            case "getAccessibilityDiagnostics": {
                // The application context is captured before the task is queued, so the background
                // thread does not read the field later.
                Context diagnosticsContext = appContext.getApplicationContext();
                ruleExecutor.execute(() -> {
                    String diagnostics;
                    // Any failure gives an empty string instead of an error, so this call answers
                    // with a string whenever its queued task runs.
                    try {
                        diagnostics = AccessibilityDiagnostics.exportDiagnostics(diagnosticsContext);
                    } catch (Exception ignored) {
                        diagnostics = "";
                    }
                    String finalDiagnostics = diagnostics;
                    new Handler(Looper.getMainLooper()).post(() -> result.success(finalDiagnostics));
                });
                break;
            }
            case "nativeConfig": {
                // The arguments map is handed to updateConfig without checking its keys or types.
                Map<String, Object> params = (Map<String, Object>) call.arguments();
                EltaRioManager.getInstance().updateConfig(params);
                result.success(null);
                break;
            }
            case "getGraphicsCompatibilityMode":
                // Reports the mode MyApplication currently holds.
                result.success(MyApplication.getInstance().isGraphicsCompatibilityMode());
                break;
            case "setGraphicsCompatibilityMode":
                if (!(call.arguments instanceof Boolean)) {
                    result.error("INVALID_RENDERING_MODE", "Expected a boolean", null);
                    break;
                }
                // A false return from the setter means the mode was not stored, and it is reported
                // as RENDERING_MODE_SAVE_FAILED.
                if (!MyApplication.getInstance().setGraphicsCompatibilityMode((Boolean) call.arguments)) {
                    result.error("RENDERING_MODE_SAVE_FAILED", "Could not save rendering mode", null);
                    break;
                }
                result.success(null);
                break;
            case "recordStartupStage":
                // A stage that is not a String is ignored, but the call still replies with
                // success.
                if (call.arguments instanceof String) {
                    StartupDiagnostics.getInstance(appContext)
                            .recordStage((String) call.arguments);
                }
                result.success(null);
                break;
            case "markFirstFrameRendered":
                // The activity is notified only when the attached activity is MainActivity.
                // Otherwise nothing happens and the call still succeeds.
                if (activityBinding != null
                        && activityBinding.getActivity() instanceof MainActivity) {
                    ((MainActivity) activityBinding.getActivity()).onFirstFrameRendered();
                }
                result.success(null);
                break;
            case "openDB":
                // Book.withRetry retries only when the predicate matches, which is when the thrown
                // object is a SQLiteDatabaseLockedException. The argument is cast to String and
                // passed to openDatabase.
                runOnDbExecutor(result, "OPEN_DB_FAILED", () -> {
                    Book.withRetry(
                            () -> EltaRioManager.getInstance().openDatabase((String) call.arguments),
                            throwable -> throwable instanceof SQLiteDatabaseLockedException
                    );
                });
                break;
            case "closeDB":
                // Queued on the same database thread, so it runs after any open that arrived
                // earlier.
                runOnDbExecutor(result, "CLOSE_DB_FAILED",
                        () -> EltaRioManager.getInstance().closeDB());
                break;
            case "setAccessibilityEnable": {
                // The argument is cast straight to Boolean, and the flag is stored before any
                // setup runs.
                boolean enable = (Boolean) call.arguments;
                MMKV.defaultMMKV().encode("accessibility_enable", enable);
                // Only enabling triggers setup. Disabling just stores the flag.
                if (enable) EltaRioManager.getInstance().initAccessibility(false);
                result.success(null);
                break;
            }
            case "refreshAccessibilityRules":
                // The queryRules callback may run off the main thread, so the converted reply is
                // posted to the main looper.
                EltaRioManager.getInstance().queryRules(rules ->
                        new Handler(Looper.getMainLooper()).post(() ->
                                result.success(EltaRioManager.getInstance().resultToMap(rules))));
                break;
            case "getAccessibilityRuleSyncStatus":
                result.success(EltaRioManager.getInstance().getStatus());
                break;
            case "getTimeZoneName":
                // Replies with the default zone's ID string, such as "Europe/Paris".
                result.success(TimeZone.getDefault().getID());
                break;
            case "setDisableApps": {
                Object value = call.arguments;
                String disable_apps = "";
                // A non-String argument becomes an empty string, which is both stored and passed
                // to setDisabledApps.
                if (value instanceof String) {
                    disable_apps = (String) value;
                }
                MMKV.defaultMMKV().encode("disable_apps", disable_apps);
                EltaRioManager.getInstance().setDisabledApps(disable_apps);
                result.success(null);
                break;
            }
            case "setManualCaptureApps":
                try {
                    // saveApps validates its input, and an IllegalArgumentException becomes
                    // INVALID_MANUAL_CAPTURE_APPS. ActivationManager.stopAll runs only when the
                    // save succeeded.
                    boolean saved = ManualCaptureApps.saveApps(call.arguments);
                    if (saved) {
                        ActivationManager.stopAll();
                    }
                    result.success(saved);
                } catch (IllegalArgumentException e) {
                    result.error("INVALID_MANUAL_CAPTURE_APPS", e.getMessage(), null);
                }
                break;
            case "getManualCaptureApps":
                result.success(ManualCaptureApps.loadApps());
                break;
            case "setAccessibilityManualCaptureEntryEnabled": {
                // A missing argument arrives as null and is rejected. When a value is present it
                // is stored first and then ActivationManager.stopAll runs, so later activations
                // use the new setting.
                Boolean enabled = call.arguments();
                if (enabled == null) {
                    result.error("INVALID_MANUAL_CAPTURE_ENTRY_STATE",
                            "Missing manual capture entry state",
                            null);
                } else {
                    MMKV.defaultMMKV().encode("accessibility_manual_capture_entry_enabled", enabled);
                    ActivationManager.stopAll();
                    result.success(true);
                }
                break;
            }
            case "setDailyReminderBootReceiverEnabled": {
                Boolean enabled = call.arguments();
                if (enabled == null) {
                    result.error("INVALID_DAILY_REMINDER_BOOT_RECEIVER_STATE",
                            "Missing enabled state",
                            null);
                    break;
                }
                try {
                    // The component is named by this app's package plus BOOT_RECEIVER_CLASS.
                    ComponentName componentName = new ComponentName(
                            appContext,
                            BOOT_RECEIVER_CLASS);
                    int state = enabled
                            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                    // DONT_KILL_APP tells the package manager not to kill the app's process when
                    // the component state changes. Any exception is reported as
                    // DAILY_REMINDER_BOOT_RECEIVER_UPDATE_FAILED.
                    appContext.getPackageManager().setComponentEnabledSetting(
                            componentName,
                            state,
                            PackageManager.DONT_KILL_APP);
                    result.success(true);
                } catch (Exception e) {
                    result.error("DAILY_REMINDER_BOOT_RECEIVER_UPDATE_FAILED", e.getMessage(), null);
                }
                break;
            }
            case "getFloatingBubbleStatus":
                result.success(FloatingBubbleService.isRunning());
                break;
            case "setFloatingBubbleEdgeColor": {
                Object arguments = call.arguments;
                // A color has to arrive as a Number.
                if (!(arguments instanceof Number)) {
                    result.error("INVALID_ARGUMENT",
                            "Floating bubble edge color must be an ARGB integer",
                            null);
                    break;
                }
                // intValue keeps the low 32 bits, which hold the ARGB value. For example,
                // 0xFF2196F3 arrives from Dart as the Long 4280391411 and becomes the int
                // -14575885 with the same bits.
                int edgeColor = ((Number) arguments).intValue();
                MMKV.defaultMMKV().encode(
                        "kv_floating_bubble_edge_color",
                        edgeColor);
                // The new color is stored first and then a bubble refresh is scheduled, so the
                // refresh reads the updated value.
                BubbleController.getInstance().scheduleRefresh();
                result.success(null);
                break;
            }
            case "setFloatingBubbleBehavior": {
                Object arguments = call.arguments;
                if (arguments instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) arguments;
                    Object edgeCollapseValue = map.get("edgeCollapse");
                    Object triggerModeValue = map.get("triggerMode");
                    // Edge collapse stays on unless explicitly disabled
                    int edgeCollapse = edgeCollapseValue instanceof Boolean
                            && !((Boolean) edgeCollapseValue) ? 0 : 1;
                    // A non-numeric trigger mode is stored as 0. If the arguments are not a map,
                    // nothing is stored and the call still replies with success.
                    int triggerMode = triggerModeValue instanceof Number
                            ? ((Number) triggerModeValue).intValue()
                            : 0;
                    MMKV.defaultMMKV().encode(
                            "kv_floating_bubble_edge_collapse",
                            edgeCollapse);
                    MMKV.defaultMMKV().encode(
                            "kv_floating_bubble_trigger_mode",
                            triggerMode);
                    BubbleController.getInstance().scheduleRefresh();
                }
                result.success(null);
                break;
            }
            case "setFloatingBubbleShowExpenditure": {
                Object arguments = call.arguments;
                // A null argument gives 0. Any other value is cast to Number.
                int showType = arguments != null
                        ? ((Number) arguments).intValue()
                        : 0;
                MMKV.defaultMMKV().encode("floating_bubble_show_expenditure_type", showType);
                BubbleController.getInstance().scheduleRefresh();
                result.success(null);
                break;
            }
            case "refreshFloatingBubble":
                // The expenditure text is recomputed before the redraw is scheduled, so the redraw
                // shows fresh text.
                BubbleController.getInstance().refreshExpenditureText();
                BubbleController.getInstance().scheduleRefresh();
                result.success(null);
                break;
            case "toggleFloatingBubble":
                Object enable = call.arguments;
                // A null argument counts as false. Any other value is cast to boolean.
                boolean enabled = enable != null && (boolean) enable;
                BubbleController.getInstance().setGlobalEnabled(enabled);
                // The flag can be true only when enabling, so disabling replies with
                // overlayPermissionRequired set to false.
                boolean overlayRequired = enabled
                        && BubbleController.getInstance().needsOverlayPermission();
                result.success(Collections.singletonMap(
                        "overlayPermissionRequired",
                        overlayRequired
                ));
                break;
            case "restoreFloatingBubble":
                // A non-Boolean argument passes null as the default into resolveGlobalEnabled.
                Boolean defaultValue = call.arguments instanceof Boolean ? (Boolean) call.arguments : null;
                result.success(BubbleController.getInstance()
                        .resolveGlobalEnabled(defaultValue));
                break;
            case "accessibilityEnable":
                // Replies false when the flag has never been stored.
                result.success(MMKV.defaultMMKV().decodeBool("accessibility_enable", false));
                break;
            case "openAccessibility":
                // This case and the settings screens below are opened from the attached activity
                // held in activityBinding.
                AccessibilityUtil.openAccessibilitySettings(activityBinding.getActivity());
                result.success(null);
                break;
            case "openOverlaysSetting":
                AccessibilityUtil.openOverlaySettings(activityBinding.getActivity());
                result.success(null);
                break;
            case "openIgnoreBattery":
                // The high-priority flag is required, and a missing value is rejected before the
                // activity is used.
                Boolean highPriority = call.arguments();
                if (highPriority == null) {
                    result.error("INVALID_IGNORE_BATTERY_OPTIMIZATION_STATE",
                            "Missing ignore battery optimization state",
                            null);
                    break;
                }
                AccessibilityUtil.requestIgnoreBatteryOptimization(
                        activityBinding.getActivity(),
                        highPriority);
                result.success(null);
                break;
            case "openSystemSetting":
                AccessibilityUtil.openAppDetails(activityBinding.getActivity());
                result.success(null);
                break;
            case "openPhoneManager":
                AccessibilityUtil.openAutoStartSettings(activityBinding.getActivity());
                result.success(null);
                break;
            case "setExcludeFromRecents":
                // This case and setTransparentOverlay cast the argument directly to Boolean and
                // act through the application context.
                AccessibilityUtil.setExcludeFromRecents(appContext, (Boolean) call.arguments);
                result.success(null);
                break;
            case "setTransparentOverlay":
                AccessibilityUtil.setTransparentOverlay(appContext, (Boolean) call.arguments);
                result.success(null);
                break;
            case "getAccessibilityStatus":
                result.success(AccessibilityUtil.collectStatus(appContext));
                break;
            case "openMarket":
                try {
                    // The market scheme is tried first. If starting it throws, for example because
                    // no app handles that scheme, the web store page is opened instead. NEW_TASK
                    // is needed because the intent is started from the application context.
                    String url = "market://details?id=" + appContext.getPackageName();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                    result.success(null);
                } catch (Exception ignored) {
                    try {
                        String url = "https://play.google.com/store/apps/details?id=" + appContext.getPackageName();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                        result.success(null);
                    } catch (Exception e) {
                        result.error("OPEN_MARKET_FAILED", e.getMessage(), null);
                    }
                }
                break;
            case "openNotificationSetting":
                NotificationPermissions.openNotificationSettings(activityBinding.getActivity());
                result.success(null);
                break;
            case "createCalendarEvent": {
                String calendarId = call.argument("calendarId");
                String title = call.argument("title");
                String description = call.argument("description");
                String timeZone = call.argument("timeZone");
                String recurrenceRule = call.argument("recurrenceRule");
                // Numeric fields are read as Number, because Dart ints may arrive as Integer or
                // Long.
                Number startMillis = call.argument("startMillis");
                Number endMillis = call.argument("endMillis");
                Number reminderMinutes = call.argument("reminderMinutes");
                Boolean allDay = call.argument("allDay");
                // Only the calendar id, start and end are required. Title, description, time zone,
                // recurrence rule, reminder and all-day flag may each be null.
                if (calendarId == null || startMillis == null || endMillis == null) {
                    result.error("INVALID_CALENDAR_EVENT", "Missing required event fields", null);
                    break;
                }
                try {
                    long start = startMillis.longValue();
                    long end = endMillis.longValue();
                    ContentValues event = new ContentValues();
                    // A non-numeric calendarId throws NumberFormatException, which the generic
                    // catch reports as CALENDAR_EVENT_INSERT_FAILED.
                    event.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(calendarId));
                    event.put(CalendarContract.Events.TITLE, title);
                    event.put(CalendarContract.Events.DESCRIPTION, description);
                    event.put(CalendarContract.Events.DTSTART, start);
                    event.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
                    event.put(CalendarContract.Events.ALL_DAY, Boolean.TRUE.equals(allDay) ? 1 : 0);
                    // The alarm flag is set whenever reminder minutes were supplied, and the
                    // matching reminder row is inserted after the event.
                    event.put(CalendarContract.Events.HAS_ALARM, reminderMinutes != null ? 1 : 0);
                    if (recurrenceRule != null && !recurrenceRule.isEmpty()) {
                        // Recurring events take DURATION instead of DTEND, given in whole seconds
                        // with a minimum of 1. Start 0 and end 5400000 ms give "P5400S", and an
                        // end before the start gives "P1S".
                        long durationSeconds = Math.max(1L, (end - start) / 1000L);
                        event.put(CalendarContract.Events.DURATION, "P" + durationSeconds + "S");
                        event.put(CalendarContract.Events.RRULE, recurrenceRule);
                    } else {
                        // One-off events store the end time and use the same time zone for the
                        // end.
                        event.put(CalendarContract.Events.DTEND, end);
                        event.put(CalendarContract.Events.EVENT_END_TIMEZONE, timeZone);
                    }
                    Uri eventUri = appContext.getContentResolver().insert(
                        CalendarContract.Events.CONTENT_URI,
                        event
                    );
                    // A null URI from the provider means no row was created, so the method stops
                    // before parsing an id.
                    if (eventUri == null) {
                        result.error("CALENDAR_EVENT_INSERT_FAILED",
                            "Calendar provider returned no event URI",
                            null);
                        break;
                    }
                    // The new event's id is read from the last path segment of the returned URI.
                    long eventId = ContentUris.parseId(eventUri);
                    if (reminderMinutes != null) {
                        ContentValues reminder = new ContentValues();
                        reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
                        reminder.put(CalendarContract.Reminders.MINUTES, reminderMinutes.intValue());
                        reminder.put(
                            CalendarContract.Reminders.METHOD,
                            CalendarContract.Reminders.METHOD_ALERT
                        );
                        Uri reminderUri = appContext.getContentResolver().insert(
                            CalendarContract.Reminders.CONTENT_URI,
                            reminder
                        );
                        // If the reminder insert fails, the event just created is deleted, so no
                        // event is left marked as having an alarm without a reminder row.
                        if (reminderUri == null) {
                            appContext.getContentResolver().delete(eventUri, null, null);
                            result.error("CALENDAR_REMINDER_INSERT_FAILED",
                                "Calendar provider returned no reminder URI",
                                null);
                            break;
                        }
                    }
                    // The event id is returned as a string.
                    result.success(Long.toString(eventId));
                } catch (SecurityException e) {
                    result.error("CALENDAR_PERMISSION_DENIED", e.getMessage(), null);
                } catch (Exception e) {
                    result.error("CALENDAR_EVENT_INSERT_FAILED", e.getMessage(), null);
                }
                break;
            }
            case "ensureCalendarEnabled": {
                String calendarId = call.argument("calendarId");
                // A missing or empty id replies false instead of raising an error.
                if (calendarId == null || calendarId.isEmpty()) {
                    result.success(false);
                    break;
                }
                ContentValues value = new ContentValues();
                // Makes the calendar visible and synced. The update matches rows by _ID, with the
                // id bound as a selection argument.
                value.put(CalendarContract.Calendars.VISIBLE, 1);
                value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
                try {
                    int updatedRows = appContext.getContentResolver().update(
                        CalendarContract.Calendars.CONTENT_URI,
                        value,
                        CalendarContract.Calendars._ID + " = ?",
                        new String[]{calendarId}
                    );
                    // Replies true only when at least one calendar row was updated.
                    result.success(updatedRows > 0);
                } catch (SecurityException e) {
                    result.error("CALENDAR_PERMISSION_DENIED", e.getMessage(), null);
                } catch (Exception e) {
                    result.error("CALENDAR_UPDATE_FAILED", e.getMessage(), null);
                }
                break;
            }
            case "openRunningNotificationSetting":
                try {
                    // Any failure to open the channel settings is reported with a fixed code and
                    // message.
                    NotificationController.getInstance().openChannelSettings(activityBinding.getActivity());
                    result.success(null);
                } catch (Exception e) {
                    result.error("NOTIFICATION_SETTINGS_UNAVAILABLE",
                            "无法打开通知设置",
                            null);
                }
                break;
            case "openShortcutPermissionSettings":
                app.util.ShortcutPermissionUtil.openAppPermissionSettings(
                        appContext);
                result.success(null);
                break;
            case "openScreenshot":
                // When capture is already ready nothing is launched. Otherwise the permission
                // activity is started just to ask for permission.
                if (ScreenshotService.isCaptureReady()) {
                    result.success(null);
                } else {
                    Intent intent = new Intent(appContext, ScreenshotPermissionRequestActivity.class);
                    intent.putExtra("justPermission", true);
                    // NEW_TASK is required to start an activity from the application context.
                    // EXCLUDE_FROM_RECENTS keeps the permission screen out of the recent apps
                    // list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    appContext.startActivity(intent);
                    result.success(null);
                }
                break;
            case "closeScreenshot":
                // The event is posted on the default EventBus before the service is stopped, so
                // subscribers are told first.
                EventBus.getDefault().post(new ServiceEvent(2));
                appContext.stopService(new Intent(appContext, ScreenshotService.class));
                result.success(null);
                break;
            case "canAddWidgetToHomeScreen":
                result.success(ShortcutPermissionUtil.isAutoStartPermitted(
                        appContext));
                break;
            case "recognizeText":
                // The reply is sent from the recognizer's callback, not from this method. The
                // String argument is passed to recognize unchanged.
                TextRecognizer.recognize(appContext, (String) call.arguments, new TextRecognizer.RecognitionCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        result.error("TEXT_RECOGNITION_FAILED", e.getMessage(), null);
                    }

                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        result.success(data);
                    }
                });
                break;
            case "setBookkeepingLinkReceiverReady":
                // Replies with the setter's return value first. The queue is drained in a task
                // posted to the main looper, so draining runs after this handler returns.
                result.success(BookkeepingBridge.getInstance().setQueueEnabled(
                        Boolean.TRUE.equals(call.arguments)));
                new Handler(Looper.getMainLooper()).post(
                        () -> BookkeepingBridge.getInstance().drainQueue());
                break;
            case "setQuickAddShortcutReceiverReady":
                result.success(BookkeepingBridge.getInstance().setInteractive(
                        Boolean.TRUE.equals(call.arguments)));
                // As for link readiness, the drain is posted after replying, so queued entries are
                // handled only after the interactive flag is set.
                new Handler(Looper.getMainLooper()).post(
                        () -> BookkeepingBridge.getInstance().drainQueue());
                break;
            case "takeQuickAddShortcut":
                // Replies with the value consumeResumed returns.
                result.success(BookkeepingBridge.getInstance().consumeResumed());
                break;
            case "hasPendingBookkeepingLinks":
                result.success(BookkeepingBridge.getInstance().hasPendingEvents());
                break;
            case "openDiagnostic":
                // The manual stage and the background interruption are recorded before the
                // diagnostic activity is launched with auto_triggered set to false.
                StartupDiagnostics.getInstance(appContext)
                        .recordStage("diagnostics_manual");
                StartupDiagnostics.getInstance(appContext)
                        .onBackgroundInterrupted();
                Intent intent = new Intent(appContext, DiagnosticActivity.class);
                intent.putExtra("auto_triggered", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                result.success(null);
                break;
            case "testShowFloatingKeeping":
                // Replies at once. The preview starts 3000 ms later on the main looper and is
                // skipped if overlay permission is missing or the menu is already showing.
                result.success(null);
                new Handler(Looper.getMainLooper()).postDelayed(this::showFloatingKeepingTest, 3000);
                break;
            default:
                // Any method name not listed above is answered with notImplemented.
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // Reattaching after a configuration change reuses onAttachedToActivity, which stores the
        // new binding and registers the result listener again.
        onAttachedToActivity(binding);
    }
}
