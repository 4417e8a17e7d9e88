/*
 * Brings this app's existing task to the foreground, either on request or right after launching an
 * intent. launchAndBringToFront starts the intent, then calls bringAppToFront with the intent's
 * component. bringAppToFront walks the app's own tasks and passes each candidate component to
 * matchesTask, which pulls out the names and leaves the actual rule to matchesComponent. Runtime
 * failures are logged by exception type and reported as false rather than thrown.
 */
package app.bookkeeping.popup;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.garmevan.mutongji.MainActivity;

import app.util.FileLogger;

public final class AppTaskHelper {
    public static boolean bringAppToFront(Context context, @Nullable ComponentName launchedComponent) {
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return false;

            // Tasks are checked in the order getAppTasks returns them. The first task whose base
            // activity, top activity or base-intent component matches is moved to front, and the
            // remaining tasks are never examined.
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                try {
                    ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                    if (taskInfo == null) continue;
                    if (matchesTask(taskInfo.baseActivity, context, launchedComponent)
                            || matchesTask(taskInfo.topActivity, context, launchedComponent)
                            || (taskInfo.baseIntent != null
                            && matchesTask(taskInfo.baseIntent.getComponent(), context, launchedComponent))) {
                        task.moveToFront();
                        return true;
                    }
                } catch (RuntimeException error) {
                    FileLogger.getInstance().logDebug(
                            "OCR App task foreground request failed type=%s",
                            error.getClass().getSimpleName());
                }
            }
        } catch (RuntimeException error) {
            // This outer catch covers failures of getAppTasks itself, so the method returns false
            // instead of throwing.
            FileLogger.getInstance().logDebug(
                    "OCR App task lookup failed type=%s",
                    error.getClass().getSimpleName());
        }
        return false;
    }

    public static boolean matchesTask(@Nullable ComponentName component, Context context,
                                      @Nullable ComponentName launchedComponent) {
        if (component == null) return false;
        // With no launched component this is null, and className.equals(null) is false, so only
        // MainActivity can match.
        String launched = launchedComponent == null ? null : launchedComponent.getClassName();
        return matchesComponent(
                component.getPackageName(),
                component.getClassName(),
                context.getPackageName(),
                launched);
    }

    public static boolean matchesComponent(String packageName, String className,
                                           String appPackage, String launchedClass) {
        // A match needs the component to be in this app's own package and to be either
        // MainActivity or the launched class. A null package or class name fails.
        return appPackage != null
                && appPackage.equals(packageName)
                && className != null
                && (MainActivity.class.getName().equals(className)
                || className.equals(launchedClass));
    }

    public static void launchAndBringToFront(Context context, Intent intent) {
        context.startActivity(intent);
        // This runs after startActivity. If the intent has no explicit component, only tasks
        // showing MainActivity can match.
        boolean frontRequested = bringAppToFront(context, intent.getComponent());
        FileLogger.getInstance().logDebug(
                "OCR App launch requested taskFrontRequested=%s", frontRequested);
    }
}
