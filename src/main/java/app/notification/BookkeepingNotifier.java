/*
 * Keeps one status notification for three service flags: each setter stores its flag and runs
 * refresh, which either dismisses or builds a text such as "[自动记账、悬浮球]已启动". Refresh then posts a
 * fresh notification through show, or re-posts the existing one through updateContent. The
 * notification field marks the posted state: show sets it, dismiss clears it, and updateContent
 * does nothing while it is null. isCustomLayoutSupported chooses between a RemoteViews layout with
 * two tap targets and plain content text, and show and updateContent both ask it so they take the
 * same path.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.widget.RemoteViews;

import com.garmevan.mutongji.MainActivity;
import com.garmevan.mutongji.MyApplication;
import com.garmevan.mutongji.R;

import accessibility.rule.sync.EltaRioManager;

import app.util.FileLogger;

import com.tencent.mmkv.MMKV;

/**
 * <p>
 * 自动记账状态通知管理（全局单例，统一管理所有服务的通知展示）：
 * - 同一时刻只展示一条通知
 * - 点击通知：启动 APP
 * - 小米 Android 15 及以上或华为渠道不使用自定义布局，直接使用标准通知样式
 */
public class BookkeepingNotifier {
    /**
     * Filled lazily by getInstance; the constructor does not assign it.
     */
    public static BookkeepingNotifier INSTANCE;
    /**
     * Every post and cancel uses this one id, so a new post replaces the previous one instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 100001;
    public static final String CHANNEL_ID = "AutoBookkeepingChannel";
    public final NotificationManager notificationManager;
    /**
     * Set when show posts and cleared by dismiss; refresh uses it to choose show over
     * updateContent.
     */
    public Notification notification;

    /**
     * Kept from the last show so updateContent can rebuild the plain-style notification with new
     * text.
     */
    public Notification.Builder builder;
    public boolean autoBookkeeping = false; // 自动记账是否启动
    public boolean screenshot = false;    // 截屏服务是否启动
    public boolean floatingBall = false;            // 悬浮球是否启动
    /**
     * Created in show and edited in place by updateContent on the custom-layout path.
     */
    public RemoteViews remoteViews;

    public BookkeepingNotifier(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static BookkeepingNotifier getInstance() {
        if (INSTANCE == null) {
            // Uses the application context, so the held NotificationManager is not tied to an
            // activity.
            INSTANCE = new BookkeepingNotifier(MyApplication.getAppContext());
        }
        return INSTANCE;
    }

    /**
     * 取消通知
     */
    public void dismiss() {
        // A cancel is sent only when this class has posted something, so repeated dismiss calls do
        // nothing extra.
        if (notification != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            notification = null;
        }
    }

    public Notification getNotification() {
        return notification;
    }

    public final Intent createLaunchIntent(Context context) {
        // The package's launcher intent is preferred; MainActivity is the fallback when the
        // package manager returns none.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent(context, MainActivity.class);
        }
        // 避免重复启动
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * 刷新通知内容（根据各服务状态）
     */
    public void refresh() {
        // The stored accessibility_enable value hides the notification only when neither
        // screenshot nor floating ball is on; for example, stored false with autoBookkeeping and
        // screenshot on still shows "[自动记账、截屏服务]已启动".
        if (!MMKV.defaultMMKV().decodeBool("accessibility_enable", false) && !screenshot && !floatingBall) {
            dismiss();
            return;
        }
        // Past this check at least one flag is set, so statusInfo below is never empty.
        if (!autoBookkeeping && !screenshot && !floatingBall) {
            dismiss();
            return;
        }
        int activeCount = 0;
        StringBuilder statusInfo = new StringBuilder();
        if (autoBookkeeping) {
            activeCount++;
            if (statusInfo.length() > 0)
                statusInfo.append("、");
            statusInfo.append("自动记账");
        }
        if (screenshot) {
            activeCount++;
            if (statusInfo.length() > 0)
                statusInfo.append("、");
            statusInfo.append("截屏服务");
        }
        if (floatingBall) {
            activeCount++;
            if (statusInfo.length() > 0)
                statusInfo.append("、");
            statusInfo.append("悬浮球");
        }
        String contentText = "";
        if (statusInfo.length() > 0) {
            // Brackets wrap the list only when two or more services are active: one gives
            // "悬浮球已启动", two give "[自动记账、悬浮球]已启动".
            contentText =
                    activeCount > 1 ? "[" + statusInfo.toString() + "]已启动" : statusInfo.toString() + "已启动";
        }
        // A first post goes through show to build everything; later changes only swap the text.
        if (notification == null) {
            show(contentText);
        } else {
            updateContent(contentText);
        }
    }

    public void setAutoBookkeeping(boolean enabled) {
        autoBookkeeping = enabled;
        refresh();
    }

    public void setFloatingBall(boolean enabled) {
        floatingBall = enabled;
        refresh();
    }

    public void updateContent(String contentText) {
        if (notification == null) {
            return;
        }
        // Must take the same branch show took, because remoteViews is created only on the custom
        // path and builder text is used only on the plain path.
        if (isCustomLayoutSupported(MyApplication.getAppContext())) {
            if (remoteViews != null) {
                remoteViews.setTextViewText(R.id.title, contentText);
                Context context = MyApplication.getAppContext();
                String iconName = EltaRioManager.getInstance().getConfig().launcherIcon;
                int iconResId = 0;
                if (iconName != null && !iconName.isEmpty()) {
                    // getIdentifier returns 0 when the configured name has no mipmap resource,
                    // which falls back to the bundled launcher icon below.
                    iconResId = context.getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
                }
                remoteViews.setImageViewResource(R.id.icon, iconResId == 0 ? R.mipmap.launcher_icon : iconResId);
            }
        } else {
            if (builder != null) {
                builder.setContentText(contentText);
                notification = builder.build();
            }
        }
        // Re-posting under the same id updates the shown notification in place.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void setScreenshot(boolean enabled) {
        screenshot = enabled;
        refresh();
    }

    public final void show(String contentText) {
        // 先取消旧通知
        if (notification != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            notification = null;
        }
        Context context = MyApplication.getAppContext();

        // 兼容 Android 12+（SDK 31+）PendingIntent 必须指定明确可变性
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

        // 启动 APP
        Intent launchIntent = createLaunchIntent(context);
        PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, flags);

        Intent continueIntent = createLaunchIntent(context);
        // This key is the only difference from the launch intent, and it is what the add button
        // delivers to the app.
        continueIntent.putExtra("continueEditBill", "{}");
        // 使用不同的请求码，避免覆盖启动 APP 的 PendingIntent 的附加数据
        PendingIntent continuePendingIntent = PendingIntent.getActivity(context, 1, continueIntent, flags);

        // 初始化通知
        builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.launcher_icon);

        // 自定义通知布局
        if (isCustomLayoutSupported(context)) {
            // The icon view opens the app; the add view opens it with the continueEditBill extra.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_view);
            remoteViews.setOnClickPendingIntent(R.id.icon, launchPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.add, continuePendingIntent);

            remoteViews.setTextViewText(R.id.title, contentText);
            Context appContext = context;
            String iconName = EltaRioManager.getInstance().getConfig().launcherIcon;
            int iconResId = 0;
            if (iconName != null && !iconName.isEmpty()) {
                iconResId = appContext.getResources().getIdentifier(iconName, "mipmap", appContext.getPackageName());
            }
            remoteViews.setImageViewResource(R.id.icon, iconResId == 0 ? R.mipmap.launcher_icon : iconResId);

            this.remoteViews = remoteViews;
            builder.setContent(this.remoteViews);
            builder.setCustomBigContentView(this.remoteViews);
        } else {
            builder.setContentText(contentText);
        }

        // ── 通知渠道 ──────────────────────────────────────────────────────────────
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every show.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "自动记账", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);        // 关闭 LED 闪烁
            channel.setShowBadge(false);        // 不显示角标
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(CHANNEL_ID);
        }

        // ── 通知配置 ──────────────────────────────────────────────────────────────
        builder.setOngoing(false);
        // Built first because the flags and contentIntent below are written onto the built
        // Notification object.
        notification = builder.build();
        // 标记为常驻通知
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.contentIntent = launchPendingIntent;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Reads the manifest meta-data key "com.garmevan.mutongji.channel". A failed lookup is logged
     * and treated as channel "main".
     */
    public final boolean isCustomLayoutSupported(Context context) {
        int apiLevel = Build.VERSION.SDK_INT;
        boolean isXiaomi = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            FileLogger.getInstance().logException("MainActivity OnCreate", e);
        }
        // 获取渠道号
        String channel = "main";
        BaseBundle metaData;
        if (applicationInfo != null && (metaData = applicationInfo.metaData) != null) {
            String ch = metaData.getString("com.garmevan.mutongji.channel");
            if (ch != null && !ch.isEmpty()) {
                channel = ch;
            }
        }
        //不支持自定义布局的条件 API >= 35 && 小米 || 华为渠道
        if (isXiaomi && apiLevel >= 35 || channel.equals("huawei"))
            return false;
        // Reached unless the manufacturer match at API 35 or higher, or the compared channel value
        // at any API level, made the condition above true; && binds tighter than ||, which groups
        // it that way.
        return true;
    }
}
