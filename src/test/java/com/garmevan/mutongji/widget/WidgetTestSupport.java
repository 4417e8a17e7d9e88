package com.garmevan.mutongji.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import es.antonborri.home_widget.HomeWidgetPlugin;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Writes HomeWidgetPreferences as the Flutter side does, places widgets as the launcher does, reads them back. */
abstract class WidgetTestSupport {
    final Application app = RuntimeEnvironment.getApplication();

    SharedPreferences data() {
        return HomeWidgetPlugin.getData(app);
    }

    void put(String key, String json) {
        data().edit().putString(key, json).commit();
    }

    ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** The launcher places the widget: the provider gets APPWIDGET_UPDATE for the new id. Like a real host, it
     *  inflates an update afresh where the old view can't take it (the budget widget names its root view id). */
    int place(Class<? extends AppWidgetProvider> provider, int layout) {
        widgets().setAlwaysRecreateViewsDuringUpdate(true);
        return widgets().createWidget(provider, layout);
    }

    View view(int widgetId) {
        return widgets().getViewFor(widgetId);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int color(View root, int id) {
        return ((TextView) root.findViewById(id)).getCurrentTextColor();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a view of the widget and returns the activity intent its PendingIntent started. */
    Intent tap(View root, int id) {
        root.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    static String today(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
