package com.garmevan.mutongji;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import annotation.NonNull;
import annotation.Nullable;

import config.AppConfig;
import config.ConfigState;

import event.InvokeEvent;
import event.StateChangedEvent;

import eventbus.EventBus;
import eventbus.Subscribe;
import eventbus.ThreadMode;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;
import com.garmevan.mutongji.widget.WidgetConfig;
import com.tencent.mmkv.MMKV;
import com.umeng.commonsdk.UMConfigure;

import app.notification.BookkeepingNotifier;

import util.AccessibilityHelper;
import util.AppLogger;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import plugin.AppPlugin;

/**
 * Hosts the Flutter UI. Intent extras and InvokeEvents are forwarded to Dart over the single
 * CHANNEL method channel.
 */
public class MainActivity extends FlutterFragmentActivity {
    private static final String CHANNEL = "com.garmevan/channel";

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new AppPlugin());
        // The engine only exists from here on, so the launch intent's extras are forwarded now.
        // Later intents arrive through onNewIntent.
        handleIntent(getIntent(), flutterEngine);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate: " + getIntent().getStringExtra("shared_file"));
        // The guard stops this instance from being registered twice if onCreate runs again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        savePendingUri(getIntent());
        initAnalytics();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        Log.d("Main123", "onNewIntent");
        // A re-delivered intent brings its own data URI and extras, so both are processed again,
        // and then accessibility state is re-synced.
        savePendingUri(intent);
        handleIntent(intent, getFlutterEngine());
        AccessibilityHelper.syncState(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag only latches: once the service is enabled and overlays are allowed, it is
        // stored as true and AppConfig is notified a single time. Later resumes skip this check,
        // but syncState still runs every time.
        if (!MMKV.defaultMMKV().decodeBool("accessibility_enable", false)) {
            boolean enable = AccessibilityHelper.isServiceEnabled(this, SelectToSpeakService.class);
            boolean canDrawOverlays = Settings.canDrawOverlays(this);
            if (enable && canDrawOverlays) {
                MMKV.defaultMMKV().encode("accessibility_enable", true);
                AppConfig.getInstance().onAccessibilityEnabled();
            }
        }
        AccessibilityHelper.syncState(this);
    }

    /**
     * Only the first matching case is sent to Dart, checked in this order: shared_file,
     * continueEditBill, onBillParsed, then action "onTextRecognized". An intent with no extras, or
     * a null engine, sends nothing.
     */
    public final void handleIntent(Intent intent, FlutterEngine flutterEngine) {
        if (intent == null || intent.getExtras() == null) {
            AppLogger.getInstance().log("Received null or empty intent.");
            return;
        }
        if (flutterEngine == null) {
            AppLogger.getInstance().log("Flutter engine is not initialized.");
            return;
        }
        String action = intent.getStringExtra("action");

        if (intent.hasExtra("shared_file")) {
            String sharedFilePath = intent.getStringExtra("shared_file");
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                    .invokeMethod("importBills", sharedFilePath);
        } else if (intent.hasExtra("continueEditBill")) {
            String param = intent.getStringExtra("continueEditBill");
            AppLogger.getInstance().log("[Intent] %s", param);
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                    .invokeMethod("continueEditBill", param);
        } else if (intent.hasExtra("onBillParsed")) {
            String param = intent.getStringExtra("onBillParsed");
            AppLogger.getInstance().log("[Intent] %s", param);
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                    .invokeMethod("onBillParsed", param);
        } else if ("onTextRecognized".equals(action)) {
            // texts is null when the extra is absent and is passed on as it is.
            ArrayList<String> texts = intent.getStringArrayListExtra("recognizedTexts");
            String imagePath = intent.getStringExtra("imagePath");

            AppLogger.getInstance().log("MainActivity: 接收到 imagePath = " + imagePath);
            // An empty path counts as no image, so only the text list is sent.
            if (imagePath != null && !imagePath.isEmpty()) {
                // 有图片，通知给Flutter并携带图片路径
                HashMap<String, Object> data = new HashMap<>();
                data.put("recognizedTexts", texts);
                data.put("imagePath", imagePath);

                AppLogger.getInstance().log("MainActivity: 传递文件路径给 Flutter: " + imagePath);
                new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                        .invokeMethod("onTextAndImageRecognized", data);
            } else {
                // 没有图片，只通知给Flutter文本
                AppLogger.getInstance().log("MainActivity: 没有图片路径，只传递文本");
                new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                        .invokeMethod("onTextRecognized", texts);
            }
        }
    }

    /**
     * The channel comes from manifest meta-data. It falls back to "main" when the package info,
     * the meta-data bundle or the key is missing or empty.
     */
    public final void initAnalytics() {
        ApplicationInfo info = null;
        try {
            info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.getInstance().logError("MainActivity OnCreate", e);
        }
        String channel = "main";
        if (info != null && info.metaData != null) {
            String metaDataChannel = info.metaData.getString("com.garmevan.mutongji.channel");
            if (metaDataChannel != null && !metaDataChannel.isEmpty()) {
                channel = metaDataChannel;
            }
        }
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", channel);
    }

    /**
     * This stays null until the first event, so the first StateChangedEvent always updates the
     * notification.
     */
    public ConfigState lastState = null;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserStateChanged(StateChangedEvent event) {
        ConfigState state = AppConfig.getInstance().getState();
        // The notification changes only when enabled or details differ. Objects.equals lets either
        // side be null.
        if (lastState == null
                || !Objects.equals(lastState.enabled, state.enabled)
                || !Objects.equals(lastState.details, state.details)) {
            if (!state.enabled) {
                BookkeepingNotifier.getInstance().dismiss();
            } else {
                BookkeepingNotifier.getInstance().refresh();
            }
            lastState = state;
        }
    }

    @Subscribe
    public void onInvokeEvent(InvokeEvent event) {
        // Without an engine the event is logged and dropped, not queued.
        FlutterEngine flutterEngine = getFlutterEngine();
        if (flutterEngine == null) {
            AppLogger.getInstance().log("onInvokeEvent Flutter engine is not initialized.");
            return;
        }
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .invokeMethod(event.getMethod(), event.getArguments());
    }

    /**
     * intent must be non-null. The data URI is stored as "pending_uri" only when the widget config
     * has a non-empty icon; otherwise nothing is written. apply() writes to disk asynchronously.
     */
    public final void savePendingUri(Intent intent) {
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
        sp.edit().putString("pending_uri", uri.toString()).apply();
        Log.d("Main123", "保存 pending_uri = " + uri);
    }
}
