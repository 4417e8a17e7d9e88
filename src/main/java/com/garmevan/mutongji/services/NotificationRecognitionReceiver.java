/*
 * Receives the notification's pause and resume recognition broadcasts. Either action sets the
 * shared pause flag, but only while SelectToSpeakService reports it is running, and then refreshes
 * the notification so it shows the current state. Any other action is ignored.
 */
package com.garmevan.mutongji.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;

import app.bookkeeping.popup.NotificationController;
import app.bookkeeping.popup.RecognitionPauseState;

/**
 * 接收通知栏识别按钮的暂停/恢复广播。
 */
public final class NotificationRecognitionReceiver extends BroadcastReceiver {
    public static final String ACTION_PAUSE_RECOGNITION = "com.garmevan.mutongji.action.PAUSE_RECOGNITION";
    public static final String ACTION_RESUME_RECOGNITION = "com.garmevan.mutongji.action.RESUME_RECOGNITION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        // Calling equals on the constant makes both flags false for a null or unknown action.
        boolean isPause = ACTION_PAUSE_RECOGNITION.equals(action);
        boolean isResume = ACTION_RESUME_RECOGNITION.equals(action);

        if (isPause || isResume) {
            // 仅在无障碍服务运行时设置暂停标志
            if (SelectToSpeakService.isRunning()) {
                RecognitionPauseState.getInstance().setPaused(isPause);
            }
            // 刷新状态
            NotificationController.getInstance().refresh();
        }
    }
}
