/*
 * Renders a home-screen widget with a leading logo and three quick-action buttons, each opening
 * the app through a pending intent built by Utils. Per-widget settings come from
 * QuickActionWidgetConfig and the app-wide tint comes from WidgetConfig, both read from the
 * SharedPreferences that HomeWidgetPlugin returns. onUpdate calls updateAppWidget for each
 * requested id, which builds a RemoteViews, wires the clicks, applies background and colors, and
 * pushes the result to AppWidgetManager. onDeleted drops the stored settings of removed widgets.
 */
package com.garmevan.mutongji.widget

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.garmevan.mutongji.R

import es.antonborri.home_widget.HomeWidgetPlugin

class QuickActionWidget : AppWidgetProvider() {

    /**
     * Removes the per-id settings of each deleted widget from the shared preferences, so they are
     * not left behind once the host stops showing that id.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val widgetData = HomeWidgetPlugin.getData(context)
        for (appWidgetId in appWidgetIds) {
            QuickActionWidgetConfig.removeFromSP(widgetData, appWidgetId)
        }
    }

    /**
     * Re-renders every id the host asks for, rereading the shared preferences on each pass before
     * calling updateAppWidget.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val widgetData = HomeWidgetPlugin.getData(context)
            updateAppWidget(context, appWidgetManager, appWidgetId, widgetData)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    companion object {
        /**
         * Builds the whole view from scratch on every call, so every click target, color and text
         * size is set again here rather than kept from an earlier render; it can be called with
         * any id and preferences, not only from onUpdate.
         */
        @SuppressLint("RemoteViewLayout")
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            widgetData: SharedPreferences
        ) {
            val widgetConfig = QuickActionWidgetConfig.fromSP(widgetData, appWidgetId)
            val views = RemoteViews(context.packageName, R.layout.quick_action_widget)
            Utils.applyWidgetRootPadding(context, views, R.id.quick_action_widget_host)

            // The root and the leading logo share one intent without a URI, while each of the
            // three actions gets its own intent carrying a distinct mumuwidget URI that names the
            // screen or entry type.
            val openAppPendingIntent = Utils.getPendingIntent(context, widgetData)
            views.setOnClickPendingIntent(R.id.quick_action_widget_root, openAppPendingIntent)
            views.setOnClickPendingIntent(R.id.quick_action_widget_leading_action, openAppPendingIntent)
            views.setOnClickPendingIntent(
                R.id.quick_action_widget_expense_action,
                Utils.getPendingIntent(context, widgetData, Uri.parse("mumuwidget://add?income=payout"))
            )
            views.setOnClickPendingIntent(
                R.id.quick_action_widget_income_action,
                Utils.getPendingIntent(context, widgetData, Uri.parse("mumuwidget://add?income=income"))
            )
            views.setOnClickPendingIntent(
                R.id.quick_action_widget_chart_action,
                Utils.getPendingIntent(context, widgetData, Uri.parse("mumuwidget://analyse"))
            )

            // Labels are fixed strings set on every render, not read from resources.
            views.setTextViewText(R.id.quick_action_widget_expense_text, "记支出")
            views.setTextViewText(R.id.quick_action_widget_income_text, "记收入")
            views.setTextViewText(R.id.quick_action_widget_chart_text, "图表")

            // A null backgroundColor or an empty image path leaves that layer unconfigured, which
            // also feeds the leading-style choice below.
            val bgColor = widgetConfig.backgroundColor?.toInt()
            val backgroundImagePath = widgetConfig.backgroundImagePath
            Utils.applyWidgetBackground(context, views, appWidgetId, bgColor, backgroundImagePath, R.id.quick_action_widget_bg_image)

            val isDarkMode = Utils.isNightMode(context)
            val configuredFontColor = widgetConfig.textColor?.toInt()
            val visibleConfig = WidgetConfig.fromSP(widgetData)
            // Without a configured text color, icons and labels follow night mode, white in dark
            // mode and black otherwise; with one, the divider reuses that color at 16% of its
            // alpha, e.g. 0xFF336699 becomes 0x28336699.
            val iconAndTextColor = configuredFontColor ?: Color.parseColor(if (isDarkMode) "#FFFFFF" else "#000000")
            val dividerColor = configuredFontColor?.let { getColorWithAlpha(it, 0.16) }
                ?: Color.parseColor(if (isDarkMode) "#24FFFFFF" else "#14000000")
            val accentColor = visibleConfig.tintColor?.toInt() ?: ContextCompat.getColor(context, R.color.app_tint_color)
            val hasSolidBg = bgColor != null
            val hasImageBg = !backgroundImagePath.isNullOrEmpty()
            // The tinted leading badge is only shown when no text color and no background are configured
            val isDefaultLeadingStyle = configuredFontColor == null && !hasSolidBg && !hasImageBg
            // In the default style a white logo sits on the tinted badge; otherwise the logo takes
            // the configured text color when set, else the accent tint.
            val leadingLogoColor = when {
                isDefaultLeadingStyle -> Color.WHITE
                configuredFontColor != null -> configuredFontColor
                else -> accentColor
            }

            views.setViewVisibility(
                R.id.quick_action_widget_leading_bg,
                if (isDefaultLeadingStyle) android.view.View.VISIBLE else android.view.View.GONE
            )
            // The badge filter is only set while the badge is visible; when it is hidden its
            // filter is left untouched.
            if (isDefaultLeadingStyle) {
                views.setInt(R.id.quick_action_widget_leading_bg, "setColorFilter", accentColor)
            }
            views.setInt(R.id.quick_action_widget_leading_logo, "setColorFilter", leadingLogoColor)
            views.setInt(R.id.quick_action_widget_expense_icon, "setColorFilter", iconAndTextColor)
            views.setInt(R.id.quick_action_widget_income_icon, "setColorFilter", iconAndTextColor)
            views.setInt(R.id.quick_action_widget_chart_icon, "setColorFilter", iconAndTextColor)
            views.setTextColor(R.id.quick_action_widget_expense_text, iconAndTextColor)
            views.setTextColor(R.id.quick_action_widget_income_text, iconAndTextColor)
            views.setTextColor(R.id.quick_action_widget_chart_text, iconAndTextColor)

            views.setInt(R.id.quick_action_widget_divider_1, "setBackgroundColor", dividerColor)
            views.setInt(R.id.quick_action_widget_divider_2, "setBackgroundColor", dividerColor)
            views.setInt(R.id.quick_action_widget_divider_3, "setBackgroundColor", dividerColor)
            // Sizes are given in sp, so the labels scale with the user's font size setting.
            views.setTextViewTextSize(R.id.quick_action_widget_expense_text, TypedValue.COMPLEX_UNIT_SP, 14f)
            views.setTextViewTextSize(R.id.quick_action_widget_income_text, TypedValue.COMPLEX_UNIT_SP, 14f)
            views.setTextViewTextSize(R.id.quick_action_widget_chart_text, TypedValue.COMPLEX_UNIT_SP, 14f)

            // Nothing reaches the screen until this call pushes the full view set.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        // Scales the alpha channel of the color by the given ratio, keeping its RGB part
        private fun getColorWithAlpha(color: Int, alphaPercent: Double): Int {
            // Alpha is the top byte; multiplying by the ratio and truncating gives e.g. 255 * 0.16
            // = 40.8, stored as 40 (0x28), while the low 24 bits carry RGB unchanged.
            val alpha = ((color shr 24) and 0xFF) * alphaPercent
            return (alpha.toInt() shl 24) or (color and 0xFFFFFF)
        }
    }
}
