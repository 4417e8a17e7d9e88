/*
 * Reports whether the app may post notifications and opens the settings screen where the user can
 * change that. canPostNotifications picks a check by API level: below Android O it reads the
 * post-notification app op, and from O on it asks the notification service about this package and
 * uid. Both checks reach hidden platform members through reflection. openNotificationSettings
 * launches settings with REQUEST_CODE, so the calling activity can recognise the return in
 * onActivityResult.
 */
package app.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import androidx.core.app.NotificationManagerCompat;

public class NotificationPermissions {

	/**
	 * Request code passed with each settings launch below; the caller matches it in
	 * onActivityResult.
	 */
	public static final int REQUEST_CODE = 2002;

	public static boolean canPostNotifications(Context context) {
		int apiVersion = Build.VERSION.SDK_INT;
		boolean isNotificationAllowed = false;
		if(apiVersion < Build.VERSION_CODES.O) {
			isNotificationAllowed = isPostNotificationAllowedLegacy(context);
		} else if(apiVersion >= Build.VERSION_CODES.O) {
			isNotificationAllowed = areNotificationsEnabled(context);
		} else {
			isNotificationAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled();
		}
		return isNotificationAllowed;
	}

	// Queries the hidden OP_POST_NOTIFICATION app op through reflection.
	public static boolean isPostNotificationAllowedLegacy(Context context) {
		int checkOp = -1;
		try {
			AppOpsManager service = (AppOpsManager) context
				.getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo info = context.getApplicationInfo();
			String pkg = context.getPackageName();
			int uid = info.uid;
			Class<?> appOpsClass = AppOpsManager.class;
			Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", new Class[] {
					Integer.TYPE, Integer.TYPE, String.class
				});
			Field opPostNotificationValue = appOpsClass
				.getDeclaredField("OP_POST_NOTIFICATION");
			// OP_POST_NOTIFICATION is static, so the object passed to get is ignored.
			int value = (int) opPostNotificationValue.get(Integer.class);
			checkOp = (Integer) checkOpNoThrowMethod.invoke(service, new Object[] {
					Integer.valueOf(value), Integer.valueOf(uid), pkg });
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Only MODE_ALLOWED counts as permitted; any other mode yields false, as does any
		// reflection or invocation failure above.
		return checkOp == AppOpsManager.MODE_ALLOWED;
	}

	// Asks the system notification service directly through its hidden getService().
	public static boolean areNotificationsEnabled(Context context) {
		try {
			NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
			ApplicationInfo applicationInfo = context.getApplicationInfo();
			String pkg = context.getPackageName();
			int uid = applicationInfo.uid;
			Class<?> clz = notificationManager.getClass();
			// getDeclaredMethod searches only the runtime class itself, so this lookup needs
			// getService to be declared there; setAccessible lifts the access check.
			Method getService = clz.getDeclaredMethod("getService", new Class[] {});
			getService.setAccessible(true);
			Object iNotificationManager = getService.invoke(notificationManager, new Object[] {});
			getService = iNotificationManager.getClass().getDeclaredMethod(
					"areNotificationsEnabledForPackage", new Class[] { String.class, Integer.TYPE });
			getService.setAccessible(true);
			return (Boolean) getService.invoke(iNotificationManager, new Object[] { pkg, uid });
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure in the lookups or the call falls through to true, so this check reports
		// notifications as enabled when it cannot tell; the legacy check returns false instead.
		return true;
	}

	public static void openNotificationSettings(Activity activity) {
		String pkg = activity.getPackageName();
		int uid = activity.getApplicationInfo().uid;
		Intent localIntent = new Intent();
		try {
			// Both branches open the per-app notification screen and differ only in the key of the
			// package extra.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				localIntent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
				localIntent.putExtra("app_uid", uid);
			} else {
				localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				localIntent.putExtra("app_package", pkg);
				localIntent.putExtra("app_uid", uid);
			}
			activity.startActivityForResult(localIntent, REQUEST_CODE);
		} catch (Exception e) {
			e.printStackTrace();
			// If the launch fails, the same intent, extras included, is pointed at the general
			// settings screen.
			localIntent.setAction(Settings.ACTION_SETTINGS);
			activity.startActivityForResult(localIntent, REQUEST_CODE);
		}
	}
}
