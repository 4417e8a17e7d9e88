package com.garmevan.mutongji.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.bookkeeping.popup.NotificationController;

import kotlin.jvm.JvmStatic;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.Nullable;

public final class FloatingBubbleService extends Service {
    @org.jetbrains.annotations.NotNull
    public static final BubbleCompanion companion = new BubbleCompanion(null);
    public boolean startedForeground;

    @JvmStatic
    public static final boolean isRunning() {
        return companion.isRunning();
    }

    public static final class BubbleCompanion {
        public BubbleCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public BubbleCompanion() {
        }

        @JvmStatic
        public final boolean isRunning() {
            return BubbleController.Companion.getInstance().isBubbleVisible();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BubbleController bubbleController = BubbleController.Companion.getInstance();
        // Without overlay access the controller is still told about the service, then it stops
        // with no foreground notification started.
        if (!bubbleController.isOverlayAvailable()) {
            bubbleController.onServiceConnected(this);
            stopSelf();
            return;
        }

        NotificationController.getInstance().setFloatingBallEnabled(true);
        Notification notification = NotificationController.getInstance().getNotification();
        if (notification != null) {
            // API 34 and up need an explicit foreground service type; the special-use type is
            // passed there.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(100001, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(100001, notification);
            }
            // Recorded so onDestroy only detaches a foreground notification that was really
            // started.
            startedForeground = true;
        }
        BubbleController.Companion.getInstance().onServiceConnected(this);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Scheduled before the overlay check, so a refresh happens even when the service then
        // stops.
        BubbleController.Companion.getInstance().scheduleRefresh();
        if (!BubbleController.Companion.getInstance().isOverlayAvailable()) {
            stopSelf();
            return android.app.Service.START_NOT_STICKY;
        }
        // Sticky only while the overlay is usable, so the system recreates the service after it is
        // killed.
        return android.app.Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        BubbleController.Companion.getInstance().detachService(this);
        if (startedForeground) {
            // DETACH leaves the notification shown; ScreenshotService uses the same id 100001.
            stopForeground(android.app.Service.STOP_FOREGROUND_DETACH);
        }
        NotificationController.getInstance().setFloatingBallEnabled(false);
        super.onDestroy();
    }

    @Override
    @Nullable
    public IBinder onBind(@Nullable Intent intent) {
        return null;
    }
}
