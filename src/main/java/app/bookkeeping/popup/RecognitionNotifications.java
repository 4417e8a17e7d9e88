/*
 * Builds the ongoing recognition notification in the style chosen by NotificationStyleResolver.
 * buildRecognitionNotification creates PendingIntents to open the content activity, to continue
 * editing a bill and to broadcast pause or resume to NotificationRecognitionReceiver. It then
 * either fills two custom RemoteViews through buildRemoteViews or uses a big-text style with
 * action buttons; the helpers tint the pause toggle and look up the app icon.
 */
package app.bookkeeping.popup;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.garmevan.mutongji.R;
import com.garmevan.mutongji.services.NotificationRecognitionReceiver;

public final class RecognitionNotifications {
    /**
     * Content and continue-edit share one intent apart from an extra, and extras are ignored when
     * Android matches PendingIntents, so with FLAG_UPDATE_CURRENT a shared code would let one
     * overwrite the other.
     */
    public static final  int    CONTENT_REQUEST_CODE       = 100001;
    public static final  int    CONTINUE_REQUEST_CODE     = 100002;
    public static final  int    PAUSE_REQUEST_CODE        = 100003;
    public static final  int    RESUME_REQUEST_CODE       = 100004;

    public static Notification buildRecognitionNotification(Context appContext, String channelId, String text,
            NotificationStyleResolver.NotificationStyle style, Intent contentIntent, String appIconName,
            boolean showPauseAction, boolean paused) {
        PendingIntent contentPendingIntent = PendingIntent.getActivity(appContext, CONTENT_REQUEST_CODE, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Built on a copy of contentIntent carrying the continueEditBill extra, so the caller's
        // intent is left unchanged.
        PendingIntent editPendingIntent = PendingIntent.getActivity(appContext, CONTINUE_REQUEST_CODE,
                new Intent(contentIntent).putExtra("continueEditBill", "{}"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int pauseIcon = paused ? R.drawable.ic_resume_recognition : R.drawable.ic_pause_recognition;
        String pauseText = appContext.getString(paused ? R.string.resume_recognition : R.string.pause_recognition);
        // Paused and running states use different request codes and actions, so the toggle fires
        // resume while paused and pause otherwise; it is null when showPauseAction is false, which
        // skips both the toggle view setup and the pause action.
        PendingIntent pausePendingIntent = showPauseAction ? PendingIntent.getBroadcast(appContext,
                paused ? RESUME_REQUEST_CODE : PAUSE_REQUEST_CODE,
                new Intent(appContext, NotificationRecognitionReceiver.class)
                        .setAction(paused ? NotificationRecognitionReceiver.ACTION_RESUME_RECOGNITION : NotificationRecognitionReceiver.ACTION_PAUSE_RECOGNITION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : null;

        // The channel-ID constructor is reached only through NotificationBuilderFactory on API 26
        // and later; older releases use the channel-less constructor.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationBuilderFactory.createBuilder(appContext, channelId)
                : new Notification.Builder(appContext);
        boolean customLayout = style == NotificationStyleResolver.NotificationStyle.CUSTOM_WITH_APP_ICON;
        // CUSTOM_WITH_APP_ICON and STANDARD_WITH_LAUNCHER_ICON use the launcher mipmap as small
        // icon; STANDARD and DECORATED_CUSTOM use the dedicated small notification drawable.
        builder.setSmallIcon(customLayout || style == NotificationStyleResolver.NotificationStyle.STANDARD_WITH_LAUNCHER_ICON
                ? R.mipmap.ic_launcher : R.drawable.ic_notification_small);
        builder.setContentIntent(contentPendingIntent);
        builder.setContentText(text);
        // Rebuilding with the same notification ID alerts only the first time, and ongoing stops
        // the user from swiping it away.
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.setShowWhen(false);

        if (customLayout || style == NotificationStyleResolver.NotificationStyle.DECORATED_CUSTOM) {
            // Only the undecorated custom layout shows the app icon; DECORATED_CUSTOM passes 0, so
            // buildRemoteViews leaves the icon view untouched.
            int appIconRes = customLayout ? resolveIconResource(appContext, appIconName) : 0;
            RemoteViews compactViews = buildRemoteViews(appContext, R.layout.notification_recognition, text, contentPendingIntent,
                    editPendingIntent, appIconRes, pausePendingIntent, pauseIcon, pauseText);
            RemoteViews expandedViews = buildRemoteViews(appContext, R.layout.notification_recognition_big, text, contentPendingIntent,
                    editPendingIntent, appIconRes, pausePendingIntent, pauseIcon, pauseText);
            // setContent replaces the whole body without the system header, whereas
            // DecoratedCustomViewStyle keeps the header and puts compactViews inside it; the
            // expanded view is set in both cases.
            if (customLayout) {
                builder.setContent(compactViews);
            } else {
                builder.setStyle(new Notification.DecoratedCustomViewStyle());
                builder.setCustomContentView(compactViews);
            }
            builder.setCustomBigContentView(expandedViews);
        } else {
            // STANDARD and STANDARD_WITH_LAUNCHER_ICON land here; actions appear in the order
            // pause or resume, then continue edit.
            builder.setStyle(new Notification.BigTextStyle().bigText(text));
            if (pausePendingIntent != null) {
                builder.addAction(new Notification.Action.Builder(Icon.createWithResource(appContext, pauseIcon), pauseText,
                        pausePendingIntent).build());
            }
            builder.addAction(new Notification.Action.Builder(Icon.createWithResource(appContext, R.drawable.ic_continue_edit_bill),
                    appContext.getString(R.string.continue_edit_bill), editPendingIntent).build());
        }
        return builder.build();
    }

    /**
     * 创建 RemoteViews 并设置其内容（文字、点击事件、图标）。
     */
    public static RemoteViews buildRemoteViews(Context context, int layoutId,
                                        String text,
                                        PendingIntent contentIntent,
                                        PendingIntent editIntent,
                                        int appIconRes,
                                        PendingIntent pauseIntent,
                                        int pauseIconRes,
                                        String pauseText) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setTextViewText(R.id.notification_text, text);
        views.setOnClickPendingIntent(R.id.notification_continue_edit, editIntent);

        if (pauseIntent != null) {
            views.setViewVisibility(R.id.notification_pause_toggle, View.VISIBLE);
            views.setImageViewResource(R.id.notification_pause_toggle, pauseIconRes);
            // Tints the toggle icon with the notification text color so it follows light and dark
            // themes.
            views.setInt(R.id.notification_pause_toggle, "setColorFilter", resolveNightTextColor(context));
            views.setContentDescription(R.id.notification_pause_toggle, pauseText);
            views.setOnClickPendingIntent(R.id.notification_pause_toggle, pauseIntent);
        }

        if (appIconRes != 0) {
            views.setViewVisibility(R.id.notification_app_icon, View.VISIBLE);
            views.setImageViewResource(R.id.notification_app_icon, appIconRes);
            views.setOnClickPendingIntent(R.id.notification_app_icon, contentIntent);
        }

        return views;
    }

    public static int resolveNightTextColor(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDark = mode == Configuration.UI_MODE_NIGHT_YES;
        TypedArray array = context.obtainStyledAttributes(android.R.style.TextAppearance_Material_Notification,
                new int[]{android.R.attr.textColor});
        // Used only when the theme lacks the attribute: white in night mode, black otherwise; the
        // array is recycled in finally even if getColor throws.
        int fallback = isDark ? Color.WHITE : Color.BLACK;
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }

    public static int resolveIconResource(Context context, String name) {
        if (name != null && !name.isEmpty()) {
            // getIdentifier returns 0 for an unknown name, so a missing, empty or unknown name
            // falls back to the launcher mipmap.
            int resourceId = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
            if (resourceId != 0) return resourceId;
        }
        return R.mipmap.ic_launcher;
    }

}
