package com.garmevan.mutongji.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.bookkeeping.popup.NotificationController;

import jw.o_2;

import lw.x_2;

import tz.m_2;

public final class FloatingBubbleService extends Service {
    @tz.l_2
    public static final BubbleCompanion companion = new BubbleCompanion(null);
    public boolean startedForeground;

    @o_2
    public static final boolean isRunning() {
        return companion.isRunning();
    }

    public static final class BubbleCompanion {
        public BubbleCompanion(x_2 marker) {
            this();
        }

        public BubbleCompanion() {
        }

        @o_2
        public final boolean isRunning() {
            return ManualCaptureBubbleController.Companion.getInstance().isBubbleVisible();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ManualCaptureBubbleController bubbleController = ManualCaptureBubbleController.Companion.getInstance();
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
        ManualCaptureBubbleController.Companion.getInstance().onServiceConnected(this);
    }

    @Override
    public int onStartCommand(@m_2 Intent intent, int flags, int startId) {
        // Scheduled before the overlay check, so a refresh happens even when the service then
        // stops.
        ManualCaptureBubbleController.Companion.getInstance().scheduleRefresh();
        if (!ManualCaptureBubbleController.Companion.getInstance().isOverlayAvailable()) {
            stopSelf();
            return android.app.Service.START_NOT_STICKY;
        }
        // Sticky only while the overlay is usable, so the system recreates the service after it is
        // killed.
        return android.app.Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        ManualCaptureBubbleController.Companion.getInstance().onServiceDisconnected(this);
        if (startedForeground) {
            // DETACH leaves the notification shown; ScreenshotService uses the same id 100001.
            stopForeground(android.app.Service.STOP_FOREGROUND_DETACH);
        }
        NotificationController.getInstance().setFloatingBallEnabled(false);
        super.onDestroy();
    }

    @Override
    @m_2
    public IBinder onBind(@m_2 Intent intent) {
        return null;
    }
}
