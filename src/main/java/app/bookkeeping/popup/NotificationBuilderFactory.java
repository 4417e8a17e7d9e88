/*
 * Wraps the channel-ID Notification.Builder constructor in one static call for code running on API
 * 26 or later.
 */
package app.bookkeeping.popup;

import android.app.Notification;
import android.content.Context;

/**
 * 使用通知渠道 ID 创建 Notification.Builder（API 26 起可用）。
 */
public final class NotificationBuilderFactory {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
