/*
 * Renders a home-screen widget that shows the income, payout or balance of one ledger over one
 * time range. Android calls onUpdate with widget ids, and each id is rebuilt by updateAppWidget
 * from the home-widget SharedPreferences; onDeleted clears each removed id's stored config from
 * those same preferences. updateAppWidget loads the per-widget config, reads a JSON statistics
 * blob stored per ledger, picks the entry for the time-range key, formats the amounts, then sets
 * view visibility by dataType. Text colors come from the per-widget custom color if one is set,
 * otherwise from the global WidgetConfig payout and income colors, and the finished RemoteViews
 * replaces the widget's previous content.
 */
package com.garmevan.mutongji.widget

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.garmevan.mutongji.R
import es.antonborri.home_widget.HomeWidgetPlugin
import org.json.JSONObject

class SingleAmountWidget : AppWidgetProvider() {

    /**
     * Drops the stored per-widget config for every deleted id, so a later widget reusing that id
     * does not inherit old settings; the preferences are fetched once and shared across the loop.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val widgetData = HomeWidgetPlugin.getData(context)
        for (appWidgetId in appWidgetIds) {
            SingleAmountWidgetConfig.removeFromSP(widgetData, appWidgetId)
        }
    }

    /**
     * Each id passed by the system is rebuilt independently with the same preferences source; an
     * empty array does nothing.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(
                context,
                appWidgetManager,
                appWidgetId,
                HomeWidgetPlugin.getData(context)
            )
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Only forwards to the base class, so a resize or options change does not redraw the
        // widget here.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    companion object {
        /**
         * Scales the color's existing alpha rather than replacing it, truncating toward zero: an
         * opaque color (alpha 255) at 0.6 gives 153, while alpha 128 gives 76.8, stored as 76.
         */
        private fun getColorWithAlpha(color: Int, alphaRatio: Double): Int {
            val alpha = (Color.alpha(color) * alphaRatio).toInt()
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            return Color.argb(alpha, red, green, blue)
        }

        @SuppressLint("RemoteViewLayout")
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            widgetData: SharedPreferences,
        ) {
            // Everything below depends on this per-id config: time range, ledger, dataType and the
            // optional custom colors.
            val config = SingleAmountWidgetConfig.fromSP(widgetData, appWidgetId)
            val timeRangeString = config.date
            val ledgerId = config.bookId
            val dataType = config.dataType // 0: Both, 1: Income, 2: Payout, 3: Balance (Income - Payout)

            // A fresh RemoteViews starts from the layout's defaults, which is why every dataType
            // branch below sets all six visibilities explicitly instead of relying on earlier
            // state.
            val views = RemoteViews(context.packageName, R.layout.single_amount_widget)

            Utils.applyWidgetRootPadding(context, views, R.id.single_amount_widget_root)

            // Set intent for the widget click
            views.setOnClickPendingIntent(R.id.single_amount_widget_root, Utils.getPendingIntent(context, widgetData))

            val timeRangeText = Utils.getTimeLabel(timeRangeString)
            // The label prefixes each title, while the key selects one entry inside the ledger's
            // statistics JSON.
            val cacheKey = Utils.getTimeKey(timeRangeString)

            // Values stay "0.00" when no statistics are stored or parsing fails
            val unifiedStatsStr = widgetData.getString("unified_statistics_$ledgerId", null)
            var statsRange = "0.00"
            var totalIncome = "0.00"
            var totalPayout = "0.00"
            
            // A missing range key leaves all three values at "0.00"; a missing or non-numeric
            // "income" or "payout" field falls back to 0.0; malformed JSON throws, is logged, and
            // also leaves the zeros.
            if (!unifiedStatsStr.isNullOrEmpty()) {
                try {
                    val json = JSONObject(unifiedStatsStr)
                    val statsJson = json.optJSONObject(cacheKey)
                    if (statsJson != null) {
                        val incomeValue = statsJson.optDouble("income", 0.0)
                        val payoutValue = statsJson.optDouble("payout", 0.0)
                        
                        // String.format uses the default locale, so 1234.5 may become "1234.50" or
                        // "1234,50"; the balance branch further down depends on this when it
                        // parses the text back.
                        totalIncome = String.format("%.2f", incomeValue)
                        totalPayout = String.format("%.2f", payoutValue)
                        // Balance is income minus payout, e.g. 100.0 - 250.5 formats as "-150.50".
                        statsRange = String.format("%.2f", (incomeValue - payoutValue))
                    }
                } catch (e: Exception) {
                    Log.e("SingleAmountWidget", "Failed to parse statistics", e)
                }
            }

            // Apply data based on dataType
            when (dataType) {
                // Income is shown in the right container, and the left container is hidden.
                1 -> { // Income only
                    views.setTextViewText(R.id.single_amount_widget_income_title, timeRangeText + "收入")
                    views.setTextViewText(R.id.single_amount_widget_income_text, totalIncome)
                    views.setViewVisibility(R.id.single_amount_widget_payout_title, View.GONE)
                    views.setViewVisibility(R.id.single_amount_widget_payout_text, View.GONE)
                    views.setViewVisibility(R.id.single_amount_widget_income_title, View.VISIBLE)
                    views.setViewVisibility(R.id.single_amount_widget_income_text, View.VISIBLE)
                    views.setViewVisibility(R.id.single_amount_widget_left_container, View.GONE)
                    views.setViewVisibility(R.id.single_amount_widget_right_container, View.VISIBLE)
                }
                2 -> { // Payout only
                    views.setTextViewText(R.id.single_amount_widget_payout_title, timeRangeText + "支出")
                    views.setTextViewText(R.id.single_amount_widget_payout_text, totalPayout)
                    views.setViewVisibility(R.id.single_amount_widget_payout_title, View.VISIBLE)
                    views.setViewVisibility(R.id.single_amount_widget_payout_text, View.VISIBLE)
                    views.setViewVisibility(R.id.single_amount_widget_income_title, View.GONE)
                    views.setViewVisibility(R.id.single_amount_widget_income_text, View.GONE)
                    views.setViewVisibility(R.id.single_amount_widget_left_container, View.VISIBLE)
                    views.setViewVisibility(R.id.single_amount_widget_right_container, View.GONE)
                }
                // Balance has no views of its own: it reuses the payout title and text views in
                // the left container, with a different title suffix.
                3 -> { // Balance only
                    views.setTextViewText(R.id.single_amount_widget_payout_title, timeRangeText + "结余")
                    views.setTextViewText(R.id.single_amount_widget_payout_text, statsRange)
                    views.setViewVisibility(R.id.single_amount_widget_payout_title, View.VISIBLE)
                    views.setViewVisibility(R.id.single_amount_widget_payout_text, View.VISIBLE)
                    views.setViewVisibility(R.id.single_amount_widget_income_title, View.GONE)
                    views.setViewVisibility(R.id.single_amount_widget_income_text, View.GONE)
                    views.setViewVisibility(R.id.single_amount_widget_left_container, View.VISIBLE)
                    views.setViewVisibility(R.id.single_amount_widget_right_container, View.GONE)
                }
                else -> { // Both (default, includes dataType = 0)
                    // Any dataType other than 1, 2 or 3 lands here and shows both amounts side by
                    // side.
                    views.setTextViewText(R.id.single_amount_widget_income_title, timeRangeText + "收入")
                    views.setTextViewText(R.id.single_amount_widget_payout_title, timeRangeText + "支出")
                    views.setTextViewText(R.id.single_amount_widget_income_text, totalIncome)
                    views.setTextViewText(R.id.single_amount_widget_payout_text, totalPayout)
                    views.setViewVisibility(R.id.single_amount_widget_payout_title, View.VISIBLE)
                    views.setViewVisibility(R.id.single_amount_widget_payout_text, View.VISIBLE)
                    views.setViewVisibility(R.id.single_amount_widget_income_title, View.VISIBLE)
                    views.setViewVisibility(R.id.single_amount_widget_income_text, View.VISIBLE)
                    views.setViewVisibility(R.id.single_amount_widget_left_container, View.VISIBLE)
                    views.setViewVisibility(R.id.single_amount_widget_right_container, View.VISIBLE)
                }
            }

            // Apply background - backgroundColor is stored as Long in SP
            val bgColor = config.backgroundColor?.toInt()
            val imagePath = config.backgroundImagePath
            // A null color or null image path is passed straight through; the background view id
            // tells Utils which image view to fill.
            Utils.applyWidgetBackground(context, views, appWidgetId, bgColor,imagePath, R.id.single_amount_widget_bg_image)

            // Apply text color
            val isNightMode = Utils.isNightMode(context)
            val txtColorLong = config.textColor
            // toInt keeps the low 32 bits, which hold the ARGB value, e.g. 0xFFFF0000L becomes
            // -65536, opaque red.
            val customColor = txtColorLong?.toInt()
            
            // If custom color is provided, use it. Otherwise use night/light mode logic.
            val main = customColor ?: (if (isNightMode) Color.parseColor("#FFFFFF") else Color.parseColor("#000000"))
            
            // Title color: alpha 0.6
            val titleColor = if (customColor != null) {
                // With a custom color, titles use that color at 60% of its alpha, so they stay a
                // dimmer version of the amounts.
                getColorWithAlpha(customColor, 0.6)
            } else {
                // Without a custom color, titles use a fixed gray in both night and light mode.
                Color.parseColor("#999999")
            }
            
            views.setTextColor(R.id.single_amount_widget_payout_title, titleColor)
            views.setTextColor(R.id.single_amount_widget_income_title, titleColor)
            // Title sizes are set in code, so they override whatever the layout declares.
            views.setTextViewTextSize(R.id.single_amount_widget_payout_title, TypedValue.COMPLEX_UNIT_SP, 12f)
            views.setTextViewTextSize(R.id.single_amount_widget_income_title, TypedValue.COMPLEX_UNIT_SP, 12f)
            
            // Override with custom text color if available
            val main2 = WidgetConfig.fromSP(widgetData)
            // These global colors are used only when the widget has no custom text color.
            val mainOkColor = main2.getPayoutColor()
            val paleColor = main2.getIncomeColor()

            // A custom color overrides both amount colors, so income and payout then look the
            // same.
            val finalTextColor = customColor ?: mainOkColor
            
            val finalIncomeColor = customColor ?: paleColor

            when (dataType) {
                1 -> { // Income only
                    views.setTextColor(R.id.single_amount_widget_income_text, finalIncomeColor)
                }
                2 -> { // Payout only
                    views.setTextColor(R.id.single_amount_widget_payout_text, finalTextColor)
                }
                3 -> { // Balance only
                    // For balance, we need to check if it's positive or negative
                    val balanceValue = statsRange.replace(',', '.').toDoubleOrNull() ?: 0.0
                    // The formatted text is parsed back with the comma turned into a dot:
                    // "-150,50" becomes -150.5 and gets the payout color, while zero, a positive
                    // value, or unparseable text (read as 0.0) gets the income color.
                    val balanceColor = if (balanceValue >= 0) finalIncomeColor else finalTextColor
                    views.setTextColor(R.id.single_amount_widget_payout_text, balanceColor)
                }
                else -> { // Both (default, includes dataType = 0)
                    views.setTextColor(R.id.single_amount_widget_payout_text, finalTextColor)
                    views.setTextColor(R.id.single_amount_widget_income_text, finalIncomeColor)
                }
            }
            // Amount sizes are set for both text views in every mode, including the hidden ones.
            views.setTextViewTextSize(R.id.single_amount_widget_payout_text, TypedValue.COMPLEX_UNIT_SP, 16f)
            views.setTextViewTextSize(R.id.single_amount_widget_income_text, TypedValue.COMPLEX_UNIT_SP, 16f)

            // Pushes the complete view set for this id, replacing whatever the widget showed
            // before.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
