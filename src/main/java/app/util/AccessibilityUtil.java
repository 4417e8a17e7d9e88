package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.garmevan.mutongji.services.InvisibleWindowService;
import com.google.android.accessibility.selecttospeak.SelectToSpeakService;
import com.tencent.mmkv.MMKV;

import java.util.LinkedHashMap;
import java.util.Map;

import accessibility.rule.sync.EltaRioManager;
import app.bookkeeping.popup.NotificationController;

/**
 * The system settings screens the app opens for its permissions, the recents and overlay switches, and the
 * accessibility state that MainActivity keeps in step with the status notification and the capture bubble.
 */
public final class AccessibilityUtil {
    public static final String TRANSPARENT_OVERLAY_KEY = "transparent_overlay";

    /**
     * Whether the system lists the service among the enabled accessibility services.
     */
    public static boolean isServiceEnabled(Context context, Class<?> serviceClass) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null || enabled.isEmpty()) return false;
        ComponentName expected = new ComponentName(context, serviceClass);
        for (String entry : enabled.split(":")) {
            if (expected.equals(ComponentName.unflattenFromString(entry))) return true;
        }
        return false;
    }

    /**
     * The status notification shows auto-bookkeeping while the app's setting is on and the system has the
     * service enabled (NotificationController also asks whether the service runs).
     */
    public static void syncState(Context context) {
        boolean enabled = MMKV.defaultMMKV().decodeBool("accessibility_enable", false)
                && isServiceEnabled(context, SelectToSpeakService.class);
        NotificationController controller = NotificationController.getInstance();
        // With the app's notification switched off the state is kept but nothing is posted, as
        // MainActivity's config handler does.
        if (EltaRioManager.getInstance().getConfig().notifyEnable) {
            controller.setAccessibilityEnabled(enabled);
        } else {
            controller.accessibilityEnabled = enabled;
            controller.dismiss();
        }
    }

    public static void openAccessibilitySettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    public static void openOverlaySettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * highPriority asks for this app directly; otherwise the system list of battery optimisations opens.
     */
    public static void requestIgnoreBatteryOptimization(Activity activity, Boolean highPriority) {
        Intent intent = Boolean.TRUE.equals(highPriority)
                ? new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + activity.getPackageName()))
                : new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        activity.startActivity(intent);
    }

    public static void openAppDetails(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * Opens the vendor's auto-start manager where one answers the intent, else the app details page.
     */
    public static void openAutoStartSettings(Activity activity) {
        ComponentName[] managers = {
                new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        };
        for (ComponentName manager : managers) {
            Intent intent = new Intent().setComponent(manager);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                return;
            }
        }
        openAppDetails(activity);
    }

    public static void setExcludeFromRecents(Context context, Boolean exclude) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            task.setExcludeFromRecents(Boolean.TRUE.equals(exclude));
        }
    }

    /**
     * Stores the switch that InvisibleWindowService reads, then shows or removes the transparent window.
     */
    public static void setTransparentOverlay(Context context, Boolean enabled) {
        MMKV.defaultMMKV().encode(TRANSPARENT_OVERLAY_KEY, Boolean.TRUE.equals(enabled));
        if (Boolean.TRUE.equals(enabled)) {
            InvisibleWindowService.requestCreateWindow();
        } else {
            InvisibleWindowService.requestRemoveWindow();
        }
    }

    public static boolean isTransparentOverlay(Context context) {
        return MMKV.defaultMMKV().decodeBool(TRANSPARENT_OVERLAY_KEY, false);
    }

    /**
     * The permission and service state the settings page shows.
     */
    public static Map<String, Object> collectStatus(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("accessibilityEnabled", isServiceEnabled(context, SelectToSpeakService.class));
        status.put("accessibilityRunning", SelectToSpeakService.isRunning());
        status.put("overlayPermission", Settings.canDrawOverlays(context));
        status.put("ignoringBatteryOptimizations",
                powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
        status.put("notificationsEnabled", NotificationPermissions.canPostNotifications(context));
        status.put("transparentOverlay", isTransparentOverlay(context));
        return status;
    }
}
