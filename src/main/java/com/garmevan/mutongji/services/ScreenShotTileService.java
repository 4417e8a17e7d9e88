package com.garmevan.mutongji.services;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.TileService;

import app.util.FileLogger;

import com.garmevan.mutongji.ScreenshotPermissionRequestActivity;

public class ScreenShotTileService extends TileService {
    public static final int REQUEST_CODE = 1001;

    @Override
    public void onClick() {
        super.onClick();
        FileLogger.getInstance().logAsync("截图快捷按钮点击");
        launchScreenshot();
    }

    /**
     * NEW_TASK is required because a tile service is not an activity. The fromTile extra lets the
     * target activity tell this launch apart.
     */
    public final Intent buildScreenshotIntent() {
        return new Intent(this, ScreenshotPermissionRequestActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .putExtra("fromTile", true);
    }

    public final PendingIntent buildPendingIntent() {
        ActivityOptions options = ActivityOptions.makeBasic();
        // Both branches let the PendingIntent start the activity from the background; only the
        // setter differs by release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            options.setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        } else {
            options.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        }
        // With FLAG_UPDATE_CURRENT, a later call with the same request code replaces the extras of
        // an existing PendingIntent.
        return PendingIntent.getActivity(
                this,
                REQUEST_CODE,
                buildScreenshotIntent(),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT,
                options.toBundle()
        );
    }

    @SuppressLint("StartActivityAndCollapseDeprecated")
    public final void launchScreenshot() {
        Intent intent = buildScreenshotIntent();
        try {
            // Apps targeting Android 14 or later must pass a PendingIntent to
            // startActivityAndCollapse. Older targets keep the Intent overload.
            if (targetsAndroid14Plus()) {
                PendingIntent pendingIntent = buildPendingIntent();
                startActivityAndCollapse(pendingIntent);
                FileLogger.getInstance().logAsync(
                        "ScreenShotTileService startActivityAndCollapse pendingIntent requested sdk=%d targetSdk=%d",
                        Build.VERSION.SDK_INT,
                        getApplicationInfo().targetSdkVersion
                );
            } else {
                startActivityAndCollapse(intent);
                FileLogger.getInstance().logAsync(
                        "ScreenShotTileService startActivityAndCollapse intent requested sdk=%d targetSdk=%d",
                        Build.VERSION.SDK_INT,
                        getApplicationInfo().targetSdkVersion
                );
            }
        } catch (Exception e) {
            // Any failure falls back to a plain startActivity with the same intent. A second
            // failure is only logged.
            FileLogger.getInstance().logException("ScreenShotTileService startActivityAndCollapse error", e);
            try {
                startActivity(intent);
                FileLogger.getInstance().logAsync("ScreenShotTileService fallback startActivity requested");
            } catch (Exception fallbackError) {
                FileLogger.getInstance().logException("ScreenShotTileService fallback startActivity failed", fallbackError);
            }
        }
    }

    public final boolean targetsAndroid14Plus() {
        // Both checks are needed: an app targeting an older SDK keeps the Intent path even on a
        // newer device.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
