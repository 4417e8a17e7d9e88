package app.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Checks an app op on Xiaomi devices and opens the app permission settings.
 * - AppOpsManager.checkOpNoThrow(int, int, String) is called through reflection.
 *   If reflection fails, the check assumes the op is allowed.
 */
public class ShortcutPermissionUtil {
    // App op code checked on Xiaomi, Redmi and POCO devices.
    public static final int OP_AUTOSTART = 10017;

    /**
     * Checks whether the app op is allowed for this app on Xiaomi, Redmi and POCO devices.
     * Returns true on other devices or when the context is null.
     */
    public static boolean isAutoStartPermitted(Context context) {
        if (context == null) return true;
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase();
        // This is a substring match, so any manufacturer name containing one of these counts.
        boolean isMiui = manufacturer.contains("XIAOMI") || manufacturer.contains("REDMI") || manufacturer.contains("POCO");
        if (!isMiui) {
            // Not a Xiaomi device - assume allowed
            return true;
        }

        return checkOpAllowed(context, OP_AUTOSTART);
    }
    
    /**
     * Generic checker for an AppOp by op code and current package/uid using reflection.
     */
    public static boolean checkOpAllowed(Context context, int opCode) {
        try {
            android.app.AppOpsManager appOps = (android.app.AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // A missing AppOpsManager counts as denied, while any exception below counts as
            // allowed.
            if (appOps == null) return false;

            ApplicationInfo ai = context.getApplicationInfo();
            String packageName = context.getPackageName();
            int uid = ai.uid;

            // Int-based checkOpNoThrow(int op, int uid, String packageName)
            Method method = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            // A null or non-Integer result throws during the cast or unboxing and lands in the
            // catch, so it counts as allowed.
            int mode = (Integer) method.invoke(appOps, opCode, uid, packageName);
            // Any mode other than MODE_ALLOWED, including MODE_DEFAULT, counts as not allowed.
            return mode == android.app.AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // Any failure -> assume allowed
            Log.w("ShortcutPermissionUtil", "checkOpNoThrow failed", e);
            return true;
        }
    }

    /**
     * Opens the app details settings page so the user can manually enable needed permissions.
     */
    public static void openAppPermissionSettings(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(android.net.Uri.parse("package:" + context.getPackageName()));
            // Needed because the context may not be an Activity. Starting an activity from such a
            // context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // best-effort
            Log.w("ShortcutPermissionUtil", "openAppPermissionSettings failed", e);
        }
    }
}
