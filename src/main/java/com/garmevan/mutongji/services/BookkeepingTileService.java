/*
 * Quick Settings tile that opens the app's current launcher entry and leaves a deep link in shared
 * preferences for the app to pick up. A tap on a locked device waits for unlock first. A launcher
 * is then chosen through a chain of fallbacks: an enabled launcher in this package matching the
 * configured icon, a class built from that icon name, the package's default launch intent, and
 * finally MainActivity. The pending URI is written before the start request and removed when no
 * launcher could be started, so a failed launch leaves no stale link.
 */
package com.garmevan.mutongji.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.quicksettings.TileService;

import com.garmevan.mutongji.MainActivity;

import es.antonborri.home_widget.HomeWidgetPlugin;

import java.util.List;

import org.json.JSONObject;

import core.CompatUtils;

import app.util.FileLogger;

public class BookkeepingTileService extends TileService {
    /**
     * Value written under PENDING_URI_KEY by savePendingUri on each launch attempt.
     */
    public static final String DEEP_LINK_ADD = "mumuwidget://add";
    public static final String PREFS_NAME = "HomeWidgetPreferences";
    public static final String PENDING_URI_KEY = "pending_uri";
    /**
     * A fixed request code with FLAG_UPDATE_CURRENT means repeated taps for the same target reuse
     * and update one PendingIntent instead of creating new ones.
     */
    public static final int REQUEST_CODE_LAUNCH = 1002;

    @Override
    public void onClick() {
        super.onClick();
        FileLogger.getInstance().logAsync("记账快捷按钮点击");
        if (isLocked()) {
            FileLogger.getInstance().logAsync("BookkeepingTileService waiting for device unlock");
            // unlockAndRun asks for unlock and runs the launch afterwards; the return keeps the
            // launch from also running immediately.
            unlockAndRun(this::launchFromTile);
            return;
        }
        launchFromTile();
    }

    public final void launchFromTile() {
        // withLaunchFlags passes null through, so this one check covers the case where no launcher
        // was found.
        Intent launchIntent = withLaunchFlags(findLauncherIntent(null));
        if (launchIntent == null) {
            FileLogger.getInstance().logAsync("BookkeepingTileService no enabled launcher found");
            return;
        }

        // Saved before starting so the link exists when the activity comes up; each path below
        // that starts nothing clears it again.
        savePendingUri();
        try {
            startLauncherActivity(launchIntent);
        } catch (Exception error) {
            FileLogger.getInstance().logThrowable("BookkeepingTileService startActivityAndCollapse error", error);
            // Excluding the component that just failed keeps the retry from picking the same
            // broken entry.
            Intent fallbackIntent = withLaunchFlags(findLauncherIntent(launchIntent.getComponent()));
            if (fallbackIntent == null) {
                clearPendingUri();
                return;
            }
            try {
                startLauncherActivity(fallbackIntent);
            } catch (Exception fallbackError) {
                FileLogger.getInstance().logThrowable("BookkeepingTileService fallback launcher failed", fallbackError);
                clearPendingUri();
                return;
            }
            logLaunch("fallback", fallbackIntent);
            return;
        }
        logLaunch("primary", launchIntent);
    }

    public final void logLaunch(String stage, Intent intent) {
        String method = CompatUtils.usePendingIntentLaunch(android.os.Build.VERSION.SDK_INT) ? "pendingIntent" : "intent";
        FileLogger.getInstance().logAsync("BookkeepingTileService %s launcher requested api=%s component=%s action=%s",
                stage,
                method,
                intent.getComponent(),
                intent.getAction());
    }

    @SuppressLint("StartActivityAndCollapseDeprecated")
    public final void startLauncherActivity(Intent launchIntent) {
        // CompatUtils decides from the SDK level whether to launch through a PendingIntent; the
        // Intent overload of startActivityAndCollapse is deprecated on newer platforms, hence the
        // suppression.
        if (CompatUtils.usePendingIntentLaunch(android.os.Build.VERSION.SDK_INT)) {
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    REQUEST_CODE_LAUNCH,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            startActivityAndCollapse(pendingIntent);
            return;
        }

        startActivityAndCollapse(launchIntent);
    }


    /**
     * Returns the first candidate that passes isUsableLauncher with exclude skipped, or null when
     * none of the four sources does.
     */
    public final Intent findLauncherIntent(ComponentName exclude) {
        String launcherIcon = readLauncherIconName();
        Intent launcher = findEnabledLauncher(launcherIcon, exclude);
        if (launcher != null) return launcher;

        launcher = buildPackageLauncherIntent(launcherIcon, exclude);
        if (launcher != null) return launcher;

        // This may be null; isUsableLauncher rejects null, so the chain moves on.
        launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (isUsableLauncher(launcher, exclude)) return launcher;

        launcher = createLauncherIntent(new ComponentName(this, MainActivity.class));
        if (isUsableLauncher(launcher, exclude)) {
            FileLogger.getInstance().logAsync("BookkeepingTileService fallback MainActivity");
            return launcher;
        }
        return null;
    }

    public final Intent buildPackageLauncherIntent(String launcherIcon, ComponentName exclude) {
        // An empty name means no icon is configured, so no class name is guessed.
        if (launcherIcon.isEmpty()) return null;
        // Example: icon "IconA" in package "com.garmevan.mutongji" gives the class
        // "com.garmevan.mutongji.IconA".
        ComponentName componentName = new ComponentName(getPackageName(), getPackageName() + "." + launcherIcon);
        Intent launcher = createLauncherIntent(componentName);
        return isUsableLauncher(launcher, exclude) ? launcher : null;
    }

    public final Intent findEnabledLauncher(String launcherIcon, ComponentName exclude) {
        try {
            Intent query = new Intent(Intent.ACTION_MAIN);
            query.addCategory(Intent.CATEGORY_LAUNCHER);
            query.setPackage(getPackageName());
            List<ResolveInfo> resolvers = getPackageManager().queryIntentActivities(query, 0);
            // Null sends findLauncherIntent on to its next source.
            if (resolvers == null || resolvers.isEmpty()) return null;

            Intent mainLauncher = null;
            Intent firstLauncher = null;
            // An empty target never equals a real class name, so without a configured icon the
            // loop only collects the two fallback choices.
            String targetClass = launcherIcon.isEmpty() ? "" : getPackageName() + "." + launcherIcon;
            for (ResolveInfo resolver : resolvers) {
                if (resolver == null || resolver.activityInfo == null || resolver.activityInfo.name == null) continue;
                Intent launcher = createLauncherIntent(new ComponentName(
                        resolver.activityInfo.packageName,
                        resolver.activityInfo.name));
                if (!isUsableLauncher(launcher, exclude)) continue;
                String className = resolver.activityInfo.name;
                // An exact match for the configured icon wins at once, whatever its position in
                // the list.
                if (className.equals(targetClass)) return launcher;
                // Prefer an alias launcher over MainActivity itself
                if (!className.endsWith(".MainActivity") && mainLauncher == null) {
                    mainLauncher = launcher;
                }
                if (firstLauncher == null) {
                    firstLauncher = launcher;
                }
            }
            // Example: resolvers MainActivity then IconB with no target match give firstLauncher =
            // MainActivity and mainLauncher = IconB, so IconB is returned.
            return mainLauncher != null ? mainLauncher : firstLauncher;
        } catch (Throwable error) {
            FileLogger.getInstance().logThrowable("BookkeepingTileService find enabled launcher failed", error);
            return null;
        }
    }

    /**
     * A launcher passes only if it has or resolves to a component, is not the excluded one, is
     * enabled, and still resolves to an activity.
     */
    public final boolean isUsableLauncher(Intent launcher, ComponentName exclude) {
        if (launcher == null) return false;
        ComponentName component = launcher.getComponent();
        if (component == null) {
            component = launcher.resolveActivity(getPackageManager());
            if (component == null) return false;
            // The resolved component is stored on the intent itself, so a failed start can later
            // be excluded through getComponent in launchFromTile.
            launcher.setComponent(component);
        }
        // With a null exclude this is false, so null excludes nothing.
        if (component.equals(exclude)) return false;
        if (!isComponentEnabled(component)) return false;
        return getPackageManager().resolveActivity(launcher, 0) != null;
    }

    public final boolean isComponentEnabled(ComponentName component) {
        try {
            PackageManager packageManager = getPackageManager();
            // MATCH_DISABLED_COMPONENTS finds disabled activities instead of throwing, leaving the
            // checks below to decide.
            ActivityInfo info = packageManager.getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
            ApplicationInfo applicationInfo = info.applicationInfo;
            if (applicationInfo != null && !applicationInfo.enabled) return false;
            // An explicit runtime setting overrides the manifest; only the default state falls
            // through to the manifest's enabled flag.
            int setting = packageManager.getComponentEnabledSetting(component);
            if (setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return true;
            if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                return false;
            }
            return info.enabled;
        } catch (Throwable error) {
            FileLogger.getInstance().logThrowable("BookkeepingTileService launcher component check failed " + component, error);
            return false;
        }
    }

    public final Intent createLauncherIntent(ComponentName component) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(component);
        return intent;
    }

    public final Intent withLaunchFlags(Intent launcher) {
        if (launcher == null) return null;
        // addFlags changes the given intent. NEW_TASK is required when starting from a service
        // context, and CLEAR_TOP with SINGLE_TOP bring an existing instance forward rather than
        // stacking a new one.
        return launcher
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public final String readLauncherIconName() {
        try {
            SharedPreferences preferences = HomeWidgetPlugin.Companion.getData(getApplicationContext());
            String json = preferences.getString("app_config", null);
            if (json == null || json.isEmpty()) return "";
            JSONObject launcher = new JSONObject(json);
            String launcherIcon = getJsonString(launcher, "launcherIcon");
            // The launcherIcon key takes precedence; icon is used when it is missing, JSON null or
            // not a string.
            if (launcherIcon.isEmpty()) {
                launcherIcon = getJsonString(launcher, "icon");
            }
            return CompatUtils.normalizeIconName(launcherIcon);
        } catch (Throwable error) {
            FileLogger.getInstance().logThrowable("BookkeepingTileService read launcherIcon failed", error);
            return "";
        }
    }

    public final String getJsonString(JSONObject launcher, String key) {
        // Missing keys, JSON null and non-string values all give an empty string, e.g. {"icon": 3}
        // yields "" rather than "3".
        if (!launcher.has(key) || launcher.isNull(key)) return "";
        Object value = launcher.opt(key);
        return value instanceof String ? (String) value : "";
    }

    public final void savePendingUri() {
        try {
            SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // apply writes asynchronously, but the new value is visible at once to readers of
            // these preferences in this process.
            preferences.edit().putString(PENDING_URI_KEY, DEEP_LINK_ADD).apply();
            FileLogger.getInstance().logAsync("BookkeepingTileService saved pending_uri=%s", DEEP_LINK_ADD);
        } catch (Throwable error) {
            FileLogger.getInstance().logThrowable("BookkeepingTileService save pending_uri failed", error);
        }
    }

    public final void clearPendingUri() {
        try {
            SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            preferences.edit().remove(PENDING_URI_KEY).apply();
        } catch (Throwable error) {
            FileLogger.getInstance().logThrowable("BookkeepingTileService clear pending_uri failed", error);
        }
    }
}
