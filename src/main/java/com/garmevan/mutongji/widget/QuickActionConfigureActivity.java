/*
 * Configuration activity for a newly placed quick action widget. It reads the widget id from the
 * launching intent and exits early if the id is missing. Otherwise it renders the widget once from
 * the data stored by the home widget plugin, then returns the id with RESULT_OK so the launcher
 * keeps the widget.
 */
package com.garmevan.mutongji.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import es.antonborri.home_widget.HomeWidgetPlugin;

/**
 * Configuration step for a newly placed quick action widget: renders the widget with its
 * stored data and confirms the placement.
 */
public final class QuickActionConfigureActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cancelled result is set first, so any early finish, including a missing widget id,
        // makes the launcher discard the placement.
        setResult(RESULT_CANCELED);

        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        var widgetData = HomeWidgetPlugin.Companion.getData(this);
        QuickActionWidgetConfig.Companion.fromSP(widgetData, appWidgetId);

        QuickActionWidget.Companion.updateAppWidget(
                this,
                AppWidgetManager.getInstance(this),
                appWidgetId,
                widgetData);

        // The launcher expects the same widget id echoed back in the result intent.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
