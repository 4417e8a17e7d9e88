package com.garmevan.mutongji.services;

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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import accessibility.rule.sync.EltaRioManager;

import app.bookkeeping.popup.NotificationController;
import app.prisato.PrisaTo;
import app.util.FileLogger;
import app.util.TokenMatcher;

import events.RulesUpdatedEvent;

/**
 * The accessibility service of an older version. It is registered as its subclass SelectToSpeakService, which
 * feeds the pages it lets through (dispatchPage) to the rule engine.
 */
public abstract class AutoBookkeepingAccessibilityService extends AccessibilityService {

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
        String packageName = event.getPackageName() != null ? event.getPackageName().toString() : "";
        if (packageName.isEmpty()) return;

        String blackPackages = EltaRioManager.getInstance().getDisabledApps();
        if (blackPackages != null && TokenMatcher.containsToken(blackPackages, packageName)) {
            FileLogger.getInstance().logAsync("Disabled：%s", packageName);
            return;
        }

        try {
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                currentClassName = event.getClassName() != null ? event.getClassName().toString() : "";
            }

            // currentClassName holds the class from the last window-state change, so content
            // events from the same window are checked against that page's rule key.
            if (currentClassName != null && !currentClassName.isEmpty() && !currentClassName.startsWith("android") && isTarget(packageName, currentClassName, event)) {
                AccessibilityNodeInfo nodeInfo = event.getSource();
                if (nodeInfo == null) {
                    FileLogger.getInstance().logAsync("Source is NULL, type:%d, time:%dms", event.getEventType(), SystemClock.uptimeMillis() - event.getEventTime());
                    // When the event carries no source node, the root of the active window is used
                    // instead; the log records how long ago the event occurred.
                    nodeInfo = getRootInActiveWindow();
                    if (nodeInfo == null) {
                        FileLogger.getInstance().logAsync("getRootInActiveWindow is null");
                        return;
                    }
                }
                // The copy gives the dispatched task its own node instance, because the task runs
                // later and independently of this event's source.
                dispatchPage(packageName, currentClassName, event, AccessibilityNodeInfo.obtain(nodeInfo));
            } else if (currentClassName == null || currentClassName.startsWith("android")) {
                // ignore
            } else {
                FileLogger.getInstance().logAsync("%s 无匹配", currentClassName);
            }
        } catch (Exception e) {
            FileLogger.getInstance().logException("onAccessibilityEvent", e);
        }
    }

    @Override
    public void onInterrupt() {
        interrupted = true;
        postNotification("无障碍服务被中断，请重新打开无障碍服务");
        FileLogger.getInstance().logAsync("AccessibilityService onInterrupt");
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
        FileLogger.getInstance().logAsync("AccessibilityService onServiceConnected");
        connected = true;
        // 重新初始化配置
        EltaRioManager.getInstance().initAccessibility(true);
        updateServiceInfo();
        // The status notification (with its pause button) is NotificationController's, under the same id.
        NotificationController.getInstance().setAccessibilityEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FileLogger.getInstance().logAsync("AccessibilityService onDestroy");
        NotificationController.getInstance().setAccessibilityEnabled(false);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        FileLogger.getInstance().logAsync("AccessibilityService onRebind");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        FileLogger.getInstance().logAsync("AccessibilityService onTaskRemoved");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        FileLogger.getInstance().logAsync("AccessibilityService onUnbind");
        return super.onUnbind(intent);
    }

    public final void updateServiceInfo() {
        try {
            AccessibilityServiceInfo serviceInfo = getServiceInfo();
            if (serviceInfo == null) {
                FileLogger.getInstance().logAsync("getServiceInfo() returned null ");
                return;
            }

            Set<String> packageNames = new HashSet<>(EltaRioManager.getInstance().getHelper().getRuleSet().getPackageNames());
            packageNames.addAll(PrisaTo.getInstance().getTargetPackages());
            if (!packageNames.isEmpty()) {
                // Events are then delivered only from packages named by some rule target. If there
                // are no rules, the existing package filter is left unchanged.
                serviceInfo.packageNames = packageNames.toArray(new String[0]);
            }

            setServiceInfo(serviceInfo);
        } catch (Exception exp) {
            FileLogger.getInstance().logException("updateServicesInfo", exp);
        }
    }

    public final void postNotification(String text) {
        NotificationController.getInstance().updateNotification(text);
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
    public void onRefreshEvent(RulesUpdatedEvent refreshEvent) {
        // Rule changes update the service info only after onServiceConnected has run.
        if (connected) {
            updateServiceInfo();
        }
    }

    /** Whether events of this package and page go to the rules (or to a flow waiting for them). */
    public abstract boolean isTarget(String packageName, String className, AccessibilityEvent event);

    /** Hands a page event that isTarget let through to the rules. */
    public abstract void dispatchPage(String packageName, String className, AccessibilityEvent event, AccessibilityNodeInfo node);
}
