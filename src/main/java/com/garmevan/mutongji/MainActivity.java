/*
 * Hosts the Flutter UI and turns native events into Dart calls over one method channel. Engine
 * lifetime goes through the bookkeeping bridge: provideFlutterEngine reuses a retained engine,
 * configureFlutterEngine adds the channel plugin, attaches the activity and forwards the launch
 * intent, and shouldDestroyEngineWithHost lets the bridge keep the engine alive. Intents that
 * carry a shared file, a bill to edit, a parsed bill or OCR text become channel calls. EventBus
 * events either refresh the notification or relay any method call to Dart. StartupDiagnostics
 * records each stage from onCreate to the first frame and then to destruction.
 */
package com.garmevan.mutongji;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility.rule.sync.BillTheme;
import accessibility.rule.sync.EltaRioManager;

import events.AppConfigChangedEvent;
import events.InvokeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;
import com.garmevan.mutongji.services.ScreenshotCapture;
import com.garmevan.mutongji.widget.WidgetConfig;
import com.tencent.mmkv.MMKV;
import com.umeng.commonsdk.UMConfigure;

import app.bookkeeping.popup.NotificationController;
import app.bridge.BookkeepingBridge;
import app.bridge.MethodChannelPlugin;
import app.util.AccessibilityUtil;
import app.util.FileLogger;
import app.util.StartupDiagnostics;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends FlutterFragmentActivity {
    /**
     * Every invokeMethod here uses this name, so Dart must listen on the same channel. Each call
     * builds a fresh MethodChannel on the engine's messenger instead of caching one.
     */
    private static final String CHANNEL = "com.garmevan/channel";
    /** Set while an instance lives (DiagnosticActivity asks before closing the app). */
    private static volatile boolean running;
    /** True from Dart's first frame until this activity is destroyed. */
    private boolean flutterReady;

    public static boolean isRunning() {
        return running;
    }

    public boolean isFlutterReady() {
        return flutterReady;
    }

    /** Dart drew its first frame: the launch attempt succeeded and queued links may go to Dart. */
    public void onFirstFrameRendered() {
        StartupDiagnostics.getInstance(this).onFirstFrameRendered();
        // flutterReady goes true before drainQueue runs, so isFlutterReady already reports true to
        // any code reached from the drain.
        flutterReady = true;
        BookkeepingBridge.getInstance().drainQueue();
    }

    /** A still-running retained engine is reused; otherwise a new one gets the rendering setting's shell args. */
    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        StartupDiagnostics.getInstance(this).recordStage("engine_initializing");
        // A null from getValidEngine means there is no engine to reuse. The rendering args are
        // read only when a new engine is built, so a changed setting never touches a reused
        // engine.
        FlutterEngine retained = BookkeepingBridge.getInstance().getValidEngine();
        return retained != null ? retained : new FlutterEngine(context, MyApplication.getInstance().getRenderingArgs());
    }

    /** The engine outlives this activity only while the bridge still has work for it. */
    @Override
    public boolean shouldDestroyEngineWithHost() {
        // A true result from tryAttachEngine means the bridge kept the engine, so the host must
        // not destroy it; hence the negation.
        return !BookkeepingBridge.getInstance().tryAttachEngine(this, getFlutterEngine(), true);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // super runs first so the base Flutter setup is in place before the channel plugin is
        // added.
        super.configureFlutterEngine(flutterEngine);
        StartupDiagnostics.getInstance(this).recordStage("plugins_registering");
        flutterEngine.getPlugins().add(new MethodChannelPlugin());
        StartupDiagnostics.getInstance(this).recordStage("plugins_registered");
        // The bridge must hold this activity and engine before the launch intent is forwarded.
        // This call covers the intent that created the activity; later intents arrive through
        // onNewIntent.
        BookkeepingBridge.getInstance().attachToActivity(this, flutterEngine);
        handleIntent(getIntent(), flutterEngine);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // running is set before super.onCreate, so isRunning reports this instance for the whole
        // startup.
        running = true;
        StartupDiagnostics startupDiagnostics = StartupDiagnostics.getInstance(this);
        // The crash-loop check and the start of the launch record both run before super.onCreate,
        // so the stages that follow belong to this launch.
        startupDiagnostics.checkCrashLoop();
        startupDiagnostics.beginLaunch();
        startupDiagnostics.recordStage("activity_created");
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate: " + getIntent().getStringExtra("shared_file"));
        // The guard avoids the exception EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Only the URI is handled here; the intent's extras wait for configureFlutterEngine, where
        // an engine exists.
        savePendingUri(getIntent());
        initAnalytics();
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops events from reaching a dying activity. The bridge detach and
        // the flag resets follow super.onDestroy.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        BookkeepingBridge.getInstance().detachActivity(this);
        flutterReady = false;
        running = false;
        StartupDiagnostics.getInstance(this).recordStage("activity_destroyed");
    }

    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        Log.d("Main123", "onNewIntent");
        // A new intent repeats the launch path on the existing engine: store its URI, forward its
        // extras to Dart, then resync the accessibility state.
        savePendingUri(intent);
        handleIntent(intent, getFlutterEngine());
        AccessibilityUtil.syncState(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the stored flag is true, this branch is skipped on every later resume. It becomes
        // true only when SelectToSpeakService is enabled and overlays are allowed, and
        // accessibility is then started once.
        if (!MMKV.defaultMMKV().decodeBool("accessibility_enable", false)) {
            boolean enable = AccessibilityUtil.isServiceEnabled(this, SelectToSpeakService.class);
            boolean canDrawOverlays = Settings.canDrawOverlays(this);
            if (enable && canDrawOverlays) {
                MMKV.defaultMMKV().encode("accessibility_enable", true);
                EltaRioManager.getInstance().startAccessibility();
            }
        }
        // This sync runs on every resume, whether or not the branch above fired.
        AccessibilityUtil.syncState(this);
    }

    public final void handleIntent(Intent intent, FlutterEngine flutterEngine) {
        // An intent with no extras is dropped, so a plain launcher start forwards nothing. Both
        // checks only log and return.
        if (intent == null || intent.getExtras() == null) {
            FileLogger.getInstance().logAsync("Received null or empty intent.");
            return;
        }
        if (flutterEngine == null) {
            FileLogger.getInstance().logAsync("Flutter engine is not initialized.");
            return;
        }
        String action = intent.getStringExtra("action");

        // Only the first matching extra is forwarded: shared_file wins over continueEditBill,
        // which wins over onBillParsed. The OCR branch also needs the action extra to equal
        // onTextRecognized. For example, an intent carrying both shared_file and onBillParsed
        // sends only importBills.
        if (intent.hasExtra("shared_file")) {
            String sharedFilePath = intent.getStringExtra("shared_file");
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                    .invokeMethod("importBills", sharedFilePath);
        } else if (intent.hasExtra("continueEditBill")) {
            String param = intent.getStringExtra("continueEditBill");
            FileLogger.getInstance().logAsync("[Intent] %s", param);
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                    .invokeMethod("continueEditBill", param);
        } else if (intent.hasExtra("onBillParsed")) {
            String param = intent.getStringExtra("onBillParsed");
            FileLogger.getInstance().logAsync("[Intent] %s", param);
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                    .invokeMethod("onBillParsed", param);
        } else if ("onTextRecognized".equals(action)) {
            ArrayList<String> texts = intent.getStringArrayListExtra("recognizedTexts");
            String imagePath = intent.getStringExtra("imagePath");
            // The accessibility screenshot hands its OCR result and image over by token instead.
            ScreenshotCapture.OcrPayload handoff = ScreenshotCapture.takePending(intent.getStringExtra("ocrHandoffToken"));
            // If the token has no pending payload, the intent's own texts and path stay in use.
            // Otherwise each entry of the payload's items list is mapped to the string of its t
            // value, so an item without t becomes the text "null", and the handoff path replaces
            // imagePath.
            if (handoff != null) {
                texts = new ArrayList<>();
                for (Object item : (List<?>) handoff.payload.getOrDefault("items", new ArrayList<>())) {
                    texts.add(String.valueOf(((Map<?, ?>) item).get("t")));
                }
                imagePath = handoff.path;
            }

            FileLogger.getInstance().logAsync("MainActivity: 接收到 imagePath = " + imagePath);
            // An empty path counts as no image. The Dart method then changes to onTextRecognized
            // and only the text list is sent, which is null when the intent carried none.
            if (imagePath != null && !imagePath.isEmpty()) {
                // 有图片，通知给Flutter并携带图片路径
                HashMap<String, Object> data = new HashMap<>();
                data.put("recognizedTexts", texts);
                data.put("imagePath", imagePath);

                FileLogger.getInstance().logAsync("MainActivity: 传递文件路径给 Flutter: " + imagePath);
                new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                        .invokeMethod("onTextAndImageRecognized", data);
            } else {
                // 没有图片，只通知给Flutter文本
                FileLogger.getInstance().logAsync("MainActivity: 没有图片路径，只传递文本");
                new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                        .invokeMethod("onTextRecognized", texts);
            }
        }
    }

    public final void initAnalytics() {
        // A failed metadata lookup is logged and the channel stays main, as it does when the
        // manifest entry is missing or empty.
        ApplicationInfo info = null;
        try {
            info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            FileLogger.getInstance().logException("MainActivity OnCreate", e);
        }
        String channel = "main";
        if (info != null && info.metaData != null) {
            String metaDataChannel = info.metaData.getString("com.garmevan.mutongji.channel");
            if (metaDataChannel != null && !metaDataChannel.isEmpty()) {
                channel = metaDataChannel;
            }
        }
        // Only Umeng's preInit runs here. It gets the channel resolved above, for example main
        // when the manifest has no channel entry.
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", channel);
    }

    /**
     * This is the last config acted on, so repeated events with unchanged values do nothing; null
     * makes the first event act.
     */
    public BillTheme lastState = null;

    /**
     * MAIN delivery runs the notification work on the UI thread, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserStateChanged(AppConfigChangedEvent event) {
        BillTheme state = EltaRioManager.getInstance().getConfig();
        // A change in launcherIcon also triggers the dismiss-or-refresh step, although only
        // notifyEnable decides which one runs. lastState is updated only when one of the two
        // fields changed.
        if (lastState == null
                || !Objects.equals(lastState.notifyEnable, state.notifyEnable)
                || !Objects.equals(lastState.launcherIcon, state.launcherIcon)) {
            if (!state.notifyEnable) {
                NotificationController.getInstance().dismiss();
            } else {
                NotificationController.getInstance().refresh();
            }
            lastState = state;
        }
    }

    @Subscribe
    public void onInvokeEvent(InvokeEvent event) {
        // The event supplies both the Dart method name and its arguments. Without an engine the
        // call is logged and lost, not queued.
        FlutterEngine flutterEngine = getFlutterEngine();
        if (flutterEngine == null) {
            FileLogger.getInstance().logAsync("onInvokeEvent Flutter engine is not initialized.");
            return;
        }
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .invokeMethod(event.getMethod(), event.getArguments());
    }

    public final void savePendingUri(Intent intent) {
        // A URI is stored only when the widget config in HomeWidgetPreferences names an icon.
        // Otherwise it is only logged.
        Uri uri = intent.getData();
        if (uri == null) {
            Log.d("Main123", "uri = null");
            return;
        }
        SharedPreferences sp = getSharedPreferences("HomeWidgetPreferences", MODE_PRIVATE);
        WidgetConfig config = WidgetConfig.Companion.fromSP(sp);
        Log.d("Main123", uri.toString());
        if (config.getIcon() == null || config.getIcon().isEmpty()) {
            if (config.getIcon() != null) {
                Log.d("Main123", config.getIcon());
            } else {
                Log.d("Main123", "config.icon = null");
            }
            return;
        }
        // apply writes in the background, and each saved URI replaces the previous pending_uri.
        sp.edit().putString("pending_uri", uri.toString()).apply();
        Log.d("Main123", "保存 pending_uri = " + uri);
    }
}
