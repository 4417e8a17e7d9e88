package com.garmevan.mutongji.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.util.AccessibilityUtil;
import app.util.FileLogger;

import com.garmevan.mutongji.MyApplication;

import androidx.annotation.Nullable;

/**
 * 透明窗口服务
 */
public class InvisibleWindowService extends Service {

    public static boolean windowShown = false;
    public WindowManager windowManager;
    public View windowView;
    public static long lastStartTime = 0;
    /**
     * Throttle between create requests. With lastStartTime at 10000 ms, requests before 70000 ms
     * are skipped.
     */
    public static final long MIN_INTERVAL_MS = 60000; // 60秒最小间隔

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        FileLogger.getInstance().logAsync("InvisibleWindowService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("CREATE_INVISIBLE_WINDOW".equals(action)) {
                createWindow();
            } else if ("REMOVE_INVISIBLE_WINDOW".equals(action)) {
                removeWindow();
            }
        }
        // A sticky restart delivers a null intent, which the null check above ignores.
        return START_STICKY;
    }

    public final void createWindow() {
        // 检查窗口是否已存在
        if (windowView != null && windowView.getParent() != null) {
            FileLogger.getInstance().logAsync("Invisible window already exists, skipping");
            return;
        }

        try {
            // 创建空视图（不显示任何内容）
            windowView = new FrameLayout(this);
            windowView.setBackgroundColor(0x00000000); // 完全透明

            // 创建窗口参数
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.gravity = Gravity.END | Gravity.TOP;
            // A 5 by 5 pixel window in the top-right corner, so it exists but covers almost
            // nothing.
            params.width = 5;
            params.height = 5;
            params.x = 0;
            params.y = 0;

            // 设置窗口类型
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

            // 设置窗口标志（不可触摸、不可聚焦）
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

            // 设置窗口格式（透明）
            params.format = PixelFormat.TRANSPARENT;

            // 添加窗口
            windowManager.addView(windowView, params);

            // Set only after addView succeeds; every failure path leaves it false.
            windowShown = true;
            FileLogger.getInstance().logAsync("Invisible window created successfully");

        } catch (SecurityException e) {
            FileLogger.getInstance().logException("SecurityException when creating invisible window", e);
            // 重置限制，允许下次重试
            lastStartTime = 0;
        } catch (IllegalStateException e) {
            FileLogger.getInstance().logException("IllegalStateException when creating invisible window", e);
            // 重置限制，允许下次重试
            lastStartTime = 0;
        } catch (Exception e) {
            FileLogger.getInstance().logException("Exception when creating invisible window", e);
            // 重置限制，允许下次重试
            lastStartTime = 0;
        }
    }

    public final void removeWindow() {
        try {
            if (windowView != null && windowView.getParent() != null) {
                // If removeView throws, windowView and windowShown keep their old values.
                windowManager.removeView(windowView);
                windowView = null;
                windowShown = false;
                FileLogger.getInstance().logAsync("Invisible window removed successfully");
            }
        } catch (Exception e) {
            FileLogger.getInstance().logException("Exception when removing invisible window", e);
        }
    }

    /**
     * 创建透明窗口
     */
    public static void requestCreateWindow() {
        // When already shown, no intent is sent and the throttle time is left unchanged.
        if (windowShown) {
            return;
        }

        // 检查是否是透明覆盖层
        if (!AccessibilityUtil.isTransparentOverlay(MyApplication.getAppContext())) {
            return;
        }

        // 检查时间间隔
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastStartTime < MIN_INTERVAL_MS) {
            FileLogger.getInstance().logAsync("Invisible window notification sent recently, skipping");
            return;
        }

        try {
            Context context = MyApplication.getAppContext();
            if (context != null) {
                // Recorded before startService, so a failed start still blocks requests for 60
                // seconds unless createWindow fails or resetLastStartTime clears it.
                lastStartTime = currentTime;

                Intent intent = new Intent(context, InvisibleWindowService.class);
                intent.setAction("CREATE_INVISIBLE_WINDOW");
                context.startService(intent);
            }
        } catch (Exception e) {
            FileLogger.getInstance().logException("Failed to start InvisibleWindowService", e);
        }
    }

    /**
     * 移除透明窗口
     */
    public static void requestRemoveWindow() {
        // Removal has no throttle. The service ignores REMOVE when no view is attached.
        try {
            Context context = MyApplication.getAppContext();
            if (context != null) {
                Intent intent = new Intent(context, InvisibleWindowService.class);
                intent.setAction("REMOVE_INVISIBLE_WINDOW");
                context.startService(intent);
            }
        } catch (Exception e) {
            FileLogger.getInstance().logException("Failed to remove invisible window", e);
        }
    }

    /**
     * 检查窗口是否已显示
     */
    public static boolean isWindowShown() {
        return windowShown;
    }

    /**
     * 重置最后启动时间
     */
    public static void resetLastStartTime() {
        lastStartTime = 0;
    }

    @Override
    public void onDestroy() {
        // The view must not outlive the service that added it.
        removeWindow();
        FileLogger.getInstance().logAsync("InvisibleWindowService destroyed");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
