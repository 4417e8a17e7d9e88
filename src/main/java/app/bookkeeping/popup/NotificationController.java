/*
 * Keeps a single ongoing notification that reports which of three features are on: automatic
 * bookkeeping, the screenshot service and the floating ball. Each setter stores its flag and calls
 * refresh. refresh either dismisses when nothing is on, or composes the status text and reaches
 * postNotification through showNotification or updateNotification. postNotification skips posting
 * when dedupCache reports the text, icon and configuration signature unchanged. On its first post
 * it registers for configuration callbacks so onConfigurationChanged can rebuild; dismiss undoes
 * both.
 */
package app.bookkeeping.popup;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;
import com.garmevan.mutongji.MainActivity;
import com.garmevan.mutongji.MyApplication;
import com.garmevan.mutongji.R;

import accessibility.rule.sync.EltaRioManager;

import app.util.FileLogger;
import app.util.NotificationPermissions;

/**
 * 自动记账通知栏常驻通知控制器（单例）。
 *
 * - 在通知栏显示各功能的启动状态，点击回到APP
 * - 用户可在通知设置中控制（锁屏显示、通道开关等）
 * - 所有开关关闭时自动移除
 */
public class NotificationController implements ComponentCallbacks {

    /**
     * createChannel only creates this channel when it is absent, so later calls keep the existing
     * channel as the user configured it.
     */
    public static final String CHANNEL_ID = "AutoBookkeepingChannel";
    /**
     * A fixed id makes each notify replace the previous notification instead of adding a second
     * one.
     */
    public static final int NOTIFICATION_ID = 100001;

    /**
     * Created lazily on the first getInstance call, using the application context.
     */
    public static NotificationController instance;

    public final Context context;
    public final NotificationManager notificationManager;

    public boolean accessibilityEnabled = false;
    public boolean screenshotEnabled = false;
    public boolean floatingBallEnabled = false;
    public boolean callbacksRegistered;
    /**
     * Non-null while the notification is shown. refresh uses it to choose between show and update,
     * and onConfigurationChanged uses it to decide whether to rebuild.
     */
    public Notification notification;
    public final NotificationCache dedupCache = new NotificationCache();

    // ==================== 构造和初始化 ====================

    public static NotificationController getInstance() {
        if (instance == null) {
            instance = new NotificationController(MyApplication.getAppContext());
        }
        return instance;
    }

    public NotificationController(Context context) {
        // Only the application context is kept, so an activity passed in is not retained.
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // ==================== 通知清理 ====================

    /**
     * 完全移除通知（开关关闭时调用）。
     */
    public void dismiss() {
        if (notification != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            notification = null;
        }
        // Clearing the cache lets the next post go through even if its text matches the one just
        // removed.
        dedupCache.invalidate();
        if (callbacksRegistered) {
            context.unregisterComponentCallbacks(this);
            callbacksRegistered = false;
        }
    }

    // ==================== 通道管理 ====================

    public final void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
            if (channel == null) {
                channel = new NotificationChannel(
                        CHANNEL_ID,
                        "自动记账",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.enableLights(false);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @NonNull
    public final Intent buildContentIntent(Context ctx) {
        Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launchIntent == null) {
            launchIntent = new Intent(ctx, MainActivity.class);
        }
        // NEW_TASK allows the start from a non-activity context, and SINGLE_TOP avoids a second
        // copy when the activity is already on top.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return launchIntent;
    }

    /**
     * 获取当前通知对象。
     */
    @Nullable
    public Notification getNotification() {
        return notification;
    }

    // ==================== 设备标识 ====================

    public final NotificationStyleResolver.NotificationStyle getDeviceInfo(Context ctx) {
        int sdkInt = Build.VERSION.SDK_INT;
        String manufacturer = Build.MANUFACTURER;

        // Defaults to "main" unless the manifest meta-data holds a non-empty channel value. A
        // lookup failure is logged and keeps "main".
        String channel = "main";
        try {
            ApplicationInfo applicationInfo = ctx.getPackageManager().
                    getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                String metaChannel = applicationInfo.metaData.getString("com.garmevan.mutongji.channel");
                if (metaChannel != null && !metaChannel.isEmpty()) {
                    channel = metaChannel;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            FileLogger.getInstance().logException("MainActivity OnCreate", e);
        }

        float fontScale = ctx.getResources().getConfiguration().fontScale;
        return NotificationStyleResolver.resolveStyle(sdkInt, manufacturer, channel, fontScale);
    }

    // ==================== 通知展示 ====================

    /**
     * 打开通知通道设置页面。
     */
    public void openChannelSettings(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Makes sure the channel exists before opening its settings page. On older
                // systems, or if the page cannot open, the general notification settings are shown
                // instead.
                createChannel();
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID);
                activity.startActivity(intent);
                return;
            } catch (Exception e) {
                FileLogger.getInstance().logDebug(
                        "Notification channel settings unavailable type=%s",
                        e.getClass().getSimpleName());
            }
        }
        NotificationPermissions.openNotificationSettings(activity);
    }

    public final void postNotification(@NonNull String text) {
        NotificationStyleResolver.NotificationStyle style = getDeviceInfo(context);
        Configuration config = context.getResources().getConfiguration();
        Intent contentIntent = buildContentIntent(context);
        // Accessibility counts only when the flag is set and the service reports that it is
        // running.
        boolean accessibilityVisible = accessibilityEnabled && SelectToSpeakService.isRunning();
        boolean paused = RecognitionPauseState.getInstance().isPaused();
        // The signature combines style, display configuration, locales, target component,
        // accessibility visibility and pause state. A change to any of them forces a repost even
        // when the text is the same.
        String configSignature = style + ":" + config.fontScale + ":" + config.densityDpi
                + ":" + config.uiMode + ":" + config.orientation + ":" + config.screenWidthDp
                + ":" + config.getLocales().toLanguageTags() + ":" + contentIntent.getComponent()
                + ":" + accessibilityVisible + ":" + paused;
        String iconText = EltaRioManager.getInstance().getConfig().launcherIcon;
        // An unchanged post returns before touching the channel or the notification manager.
        if (!dedupCache.isDifferent(text, iconText, configSignature)) {
            return;
        }

        createChannel();
        Notification built = RecognitionNotifications.buildRecognitionNotification(context, CHANNEL_ID, text,
                style, contentIntent, iconText,
                accessibilityVisible, paused);
        notificationManager.notify(NOTIFICATION_ID, built);
        notification = built;
        dedupCache.remember(text, iconText, configSignature);
        // Registration happens once, on the first successful post, and dismiss unregisters.
        if (!callbacksRegistered) {
            context.registerComponentCallbacks(this);
            callbacksRegistered = true;
        }
    }

    /**
     * 根据已开启的功能生成状态文字；所有功能都关闭时移除通知。
     */
    public void refresh() {
        boolean effectiveAccessibility = accessibilityEnabled && SelectToSpeakService.isRunning();
        boolean paused = RecognitionPauseState.getInstance().isPaused();
        // Pause alone does not dismiss. A paused but running accessibility service keeps the
        // notification and shows the pause text instead of 自动记账.
        if (!effectiveAccessibility && !screenshotEnabled && !floatingBallEnabled) {
            dismiss();
            return;
        }

        StringBuilder parts = new StringBuilder();
        int activeCount = 0;
        if (effectiveAccessibility && !paused) {
            parts.append("自动记账");
            activeCount++;
        }
        if (screenshotEnabled) {
            if (parts.length() > 0) parts.append("、");
            parts.append("截屏服务");
            activeCount++;
        }
        if (floatingBallEnabled) {
            if (parts.length() > 0) parts.append("、");
            parts.append("悬浮球");
            activeCount++;
        }

        String statusText;
        if (parts.length() > 0) {
            // Example: a running, unpaused accessibility service plus the screenshot service gives
            // "[自动记账、截屏服务]已启动". The floating ball alone gives "悬浮球已启动".
            if (activeCount > 1) {
                statusText = "[" + parts + "]已启动";
            } else {
                statusText = parts + "已启动";
            }
        } else {
            statusText = "";
        }
        // When paused with the screenshot service on, the text is the pause string, then " · ",
        // then "截屏服务已启动". When paused with nothing else on, it is just the pause string.
        if (effectiveAccessibility && paused) {
            String pauseText = context.getString(R.string.recognition_paused);
            statusText = statusText.isEmpty() ? pauseText : pauseText + " · " + statusText;
        }

        if (notification == null) {
            showNotification(statusText);
        } else {
            updateNotification(statusText);
        }
    }

    // ==================== 状态更新 ====================

    /**
     * 设置自动记账开关状态。
     *
     * @param enabled true=启动并显示自动记账；false=移除自动记账，继续保留其他功能。
     */
    public void setAccessibilityEnabled(boolean enabled) {
        accessibilityEnabled = enabled;
        refresh();
    }

    /**
     * 设置截屏服务开关状态。
     *
     * @param enabled true=启动并显示截屏服务；false=移除截屏服务，继续保留其他功能。
     */
    public void setScreenshotEnabled(boolean enabled) {
        screenshotEnabled = enabled;
        refresh();
    }

    /**
     * 设置悬浮球开关状态。
     *
     * @param enabled true=启动并显示悬浮球；false=移除悬浮球，继续保留其他功能。
     */
    public void setFloatingBallEnabled(boolean enabled) {
        floatingBallEnabled = enabled;
        refresh();
    }

    /**
     * 更新通知文本（需要通知已展示）。
     */
    public void updateNotification(@NonNull String newText) {
        // Does nothing before the first post; in that case refresh goes through showNotification
        // instead.
        if (notification != null) {
            postNotification(newText);
        }
    }

    // ==================== 内部辅助 ====================

    /**
     * 初始显示通知。
     */
    public final void showNotification(@NonNull String text) {
        postNotification(text);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Rebuilds only while the notification is shown, so a configuration change never recreates
        // a dismissed notification.
        if (notification != null) refresh();
    }

    @Override
    public void onLowMemory() {
    }
}
