package com.garmevan.mutongji;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import accessibility.rule.sync.EltaRioManager;

import app.util.FileLogger;
import app.util.RenderingPreferences;
import app.util.StartupDiagnostics;

import com.garmevan.mutongji.services.BubbleController;

import io.flutter.app.FlutterApplication;

public class MyApplication extends FlutterApplication {
    @SuppressLint("StaticFieldLeak")
    public static MyApplication instance;
    /** The graphics compatibility setting; MainActivity starts the engine with its shell args. */
    public RenderingPreferences renderingPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set before the init calls, so getAppContext already works inside them.
        instance = this;
        // 1024 * 1024L is 1,048,576, passed as a long.
        FileLogger.initialize(this, "auto_bill.log", 1024 * 1024L);
        StartupDiagnostics.getInstance(this).recordStage("application_created");
        renderingPreferences = new RenderingPreferences(
                () -> getSharedPreferences(RenderingPreferences.PREFS_NAME, MODE_PRIVATE),
                e -> FileLogger.getInstance().logException("RenderingPreferences", e));
        EltaRioManager.getInstance().initialize();
        // The capture bubble hides over this app's own screens: it learns of them from here.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) { BubbleController.getInstance().reportActivityStarted(activity); }
            @Override public void onActivityStopped(Activity activity) { BubbleController.getInstance().reportActivityStopped(activity); }
            @Override public void onActivityResumed(Activity activity) { BubbleController.getInstance().reportActivityVisibility(activity, true); }
            @Override public void onActivityPaused(Activity activity) { BubbleController.getInstance().reportActivityVisibility(activity, false); }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /**
     * This throws NullPointerException if called before onCreate has set instance.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public boolean isGraphicsCompatibilityMode() {
        return renderingPreferences.isCompatibilityMode();
    }

    /** Returns false when the setting could not be saved; it applies from the next start. */
    public boolean setGraphicsCompatibilityMode(boolean compat) {
        return renderingPreferences.setCompatibilityMode(compat);
    }

    /** The engine's shell arguments for the mode read at start ("--enable-impeller=false" in compatibility mode). */
    public String[] getRenderingArgs() {
        return renderingPreferences.getRenderingArgs();
    }
}
