package com.garmevan.mutongji.services;

import common.Logger;
import common.PageKeys;
import common.TaskDispatcher;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.app.NotificationCompat;

import com.garmevan.mutongji.MainActivity;
import com.garmevan.mutongji.R;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import config.ConfigManager;

import model.RuleTarget;

import events.RefreshEvent;

import tasks.NodeTask;

public class AutoBookkeepingAccessibilityService extends AccessibilityService {

    public static final String CHANNEL_ID = "AutoBookkeepingChannel";
    public static final int NOTIFICATION_ID = 100001;

    public String currentClassName;
    public NotificationManager notificationManager;

    public static boolean connected;
    public static boolean interrupted;


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // The first event after an interrupt clears the flag and restores the running text over
        // the interrupt notice, since both use the same id.
        if (interrupted) {
            // 中断后，继续发通知
            interrupted = false;
            postNotification("自动记账正在运行");
        }

        // Events without a package name are ignored.
        String packageName = event.getPackageName() != null ? (String) event.getPackageName() : "";
        if (packageName.isEmpty()) return;

        String blackPackages = ConfigManager.getInstance().getDisabledPackages();
        if (blackPackages != null && blackPackages.contains(packageName)) {
            Logger.getInstance().log("Disabled：%s", packageName);
            return;
        }

        try {
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                currentClassName = event.getClassName() != null ? event.getClassName().toString() : "";
            }

            // currentClassName holds the class from the last window-state change, so content
            // events from the same window are checked against that page's rule key.
            if (currentClassName != null && !currentClassName.isEmpty() && !currentClassName.startsWith("android") && ConfigManager.getInstance().getRules().containsKey(PageKeys.fromClassName(currentClassName))) {
                AccessibilityNodeInfo nodeInfo = event.getSource();
                if (nodeInfo == null) {
                    Logger.getInstance().log("Source is NULL, type:%d, time:%dms", event.getEventType(), SystemClock.uptimeMillis() - event.getEventTime());
                    // When the event carries no source node, the root of the active window is used
                    // instead; the log records how long ago the event occurred.
                    nodeInfo = getRootInActiveWindow();
                    if (nodeInfo == null) {
                        Logger.getInstance().log("getRootInActiveWindow is null");
                        return;
                    }
                }
                // The copy gives the dispatched task its own node instance, because the task runs
                // later and independently of this event's source.
                TaskDispatcher.dispatch(new NodeTask(packageName, currentClassName, AccessibilityNodeInfo.obtain(nodeInfo)));
            } else if (currentClassName == null || currentClassName.startsWith("android")) {
                // ignore
            } else {
                Logger.getInstance().log("%s 无匹配", currentClassName);
            }
        } catch (Exception e) {
            Logger.getInstance().error("onAccessibilityEvent", e);
        }
    }

    @Override
    public void onInterrupt() {
        interrupted = true;
        postNotification("无障碍服务被中断，请重新打开无障碍服务");
        Logger.getInstance().log("AccessibilityService onInterrupt");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration here is paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a channel must exist before anything is posted under
            // CHANNEL_ID.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "无障碍服务通知", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        Logger.getInstance().log("AccessibilityService onServiceConnected");
        connected = true;
        // 重新初始化配置
        ConfigManager.getInstance().reload();
        updateServiceInfo();
        // This uses the same NOTIFICATION_ID as postNotification, so later notify calls replace
        // this foreground notification.
        startForeground(NOTIFICATION_ID, buildNotification("自动记账正在运行"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.getInstance().log("AccessibilityService onDestroy");
        stopForeground(true);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Logger.getInstance().log("AccessibilityService onRebind");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.getInstance().log("AccessibilityService onTaskRemoved");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.getInstance().log("AccessibilityService onUnbind");
        return super.onUnbind(intent);
    }

    public final void updateServiceInfo() {
        try {
            AccessibilityServiceInfo serviceInfo = getServiceInfo();
            if (serviceInfo == null) {
                Logger.getInstance().log("getServiceInfo() returned null ");
                return;
            }

            Map<String, List<RuleTarget>> configMap = ConfigManager.getInstance().getRules();
            if (configMap != null && !configMap.isEmpty()) {
                Set<String> packageNames = new HashSet<>();
                for (List<RuleTarget> targets : configMap.values()) {
                    for (RuleTarget target : targets) {
                        if (target.getPackageName() != null && !target.getPackageName().isEmpty()) {
                            packageNames.add(target.getPackageName());
                        }
                    }
                }
                // Events are then delivered only from packages named by some rule target. If there
                // are no rules, the existing package filter is left unchanged.
                serviceInfo.packageNames = packageNames.toArray(new String[0]);
            }

            setServiceInfo(serviceInfo);
        } catch (Exception exp) {
            Logger.getInstance().error("updateServicesInfo", exp);
        }
    }

    public final void postNotification(String text) {
        notificationManager.notify(NOTIFICATION_ID, buildNotification(text));
    }

    public final Notification buildNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.launcher_icon)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true);

        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (notificationIntent == null)
            notificationIntent = new Intent(this, MainActivity.class);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("continueEditBill", "{}");

        // With a fixed request code and FLAG_UPDATE_CURRENT, every built notification reuses one
        // PendingIntent and refreshes its extras.
        int requestCode = 0; // 唯一请求代码
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.addAction(0, "记一笔", pendingIntent);

        return builder.build();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(RefreshEvent refreshEvent) {
        // Rule changes update the service info only after onServiceConnected has run.
        if (connected) {
            updateServiceInfo();
        }
    }
}
