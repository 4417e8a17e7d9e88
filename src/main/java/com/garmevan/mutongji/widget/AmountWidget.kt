/*
 * Renders a home-screen widget that shows income, payout or balance for one period, using
 * statistics cached in the home_widget plugin's SharedPreferences. A refresh loads the widget's
 * own config by id, reads a JSON blob keyed by book id and picks the entry for the period key. It
 * then formats the amounts and chooses which text views to show from the config's dataType. Last,
 * it applies the background and colors and pushes the finished RemoteViews to the
 * AppWidgetManager. Text colors come from the per-widget color first, then from the shared
 * WidgetConfig colors, then from built-in defaults.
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
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.garmevan.mutongji.R
import es.antonborri.home_widget.HomeWidgetPlugin
import org.json.JSONObject

class AmountWidget : AppWidgetProvider() {

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val widgetData = HomeWidgetPlugin.getData(context)
        // Removes the stored config of each deleted widget, so its entries don't stay in the
        // shared preferences.
        appWidgetIds.forEach { AmountWidgetConfig.removeFromSP(widgetData, it) }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each id is rendered on its own, and the preferences are fetched again for each one.
        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId, HomeWidgetPlugin.getData(context))
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // This only delegates to the framework, so a resize does not redraw the widget's content.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    companion object {
        @SuppressLint("RemoteViewLayout")
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            widgetData: SharedPreferences
        ) {
            val config = AmountWidgetConfig.fromSP(widgetData, appWidgetId)
            val time = config.date
            val bookId = config.bookId
            val dataType = config.dataType

            // A fresh RemoteViews is built on every call and fully replaces the previous one,
            // which is why each dataType branch below sets the visibility of all four amount views
            // explicitly.
            val views = RemoteViews(context.packageName, R.layout.amount_widget)

            val utils = Utils
            utils.applyWidgetRootPadding(context, views, R.id.amount_widget_root)

            val pendingIntent = utils.getPendingIntent(context, widgetData)
            views.setOnClickPendingIntent(R.id.amount_widget_root, pendingIntent)

            val addPendingIntent = utils.getPendingIntent(
                context, widgetData, Uri.parse("mumuwidget://add")
            )
            views.setOnClickPendingIntent(R.id.amount_widget_add, addPendingIntent)

            val timeTitle = utils.getTimeLabel(time)
            val timeKey = utils.getTimeKey(time)
            // For example, bookId 5 gives "unified_statistics_5"; its value is a JSON object whose
            // keys are the period keys from getTimeKey.
            val key = "unified_statistics_$bookId"

            val jsonString = widgetData.getString(key, null)
            // These "0.00" defaults stay in place if the key is absent or empty, if the period
            // entry is missing, or if parsing throws.
            var incomeValue = "0.00"
            var payoutValue = "0.00"
            var remainValue = "0.00"

            if (!jsonString.isNullOrEmpty()) {
                try {
                    val rootObj = JSONObject(jsonString)
                    val dataObj = rootObj.optJSONObject(timeKey)

                    if (dataObj != null) {
                        // A missing field reads as 0.0. For example, income 1200.5 and payout 300
                        // give remain 900.5, shown as "900.50".
                        val income = dataObj.optDouble("income", 0.0)
                        val payout = dataObj.optDouble("payout", 0.0)
                        val remain = income - payout

                        // String.format uses the default locale, so some devices produce a comma
                        // decimal separator such as "900,50"; the balance check further down
                        // depends on this.
                        incomeValue = String.format("%.2f", income)
                        payoutValue = String.format("%.2f", payout)
                        remainValue = String.format("%.2f", remain)
                    }
                } catch (e: Exception) {
                    Log.e("AmountWidget", "Failed to parse statistics", e)
                }
            }

            // dataType: 1 income only, 2 payout only, 3 balance, anything else both
            when (dataType) {
                1 -> {
                    views.setTextViewText(R.id.amount_widget_income_title, "${timeTitle}收入")
                    views.setTextViewText(R.id.amount_widget_income_text, incomeValue)
                    views.setViewVisibility(R.id.amount_widget_payout_title, View.GONE)
                    views.setViewVisibility(R.id.amount_widget_payout_text, View.GONE)
                    views.setViewVisibility(R.id.amount_widget_income_title, View.VISIBLE)
                    views.setViewVisibility(R.id.amount_widget_income_text, View.VISIBLE)
                }

                2 -> {
                    views.setTextViewText(R.id.amount_widget_payout_title, "${timeTitle}支出")
                    views.setTextViewText(R.id.amount_widget_payout_text, payoutValue)
                    views.setViewVisibility(R.id.amount_widget_payout_title, View.VISIBLE)
                    views.setViewVisibility(R.id.amount_widget_payout_text, View.VISIBLE)
                    views.setViewVisibility(R.id.amount_widget_income_title, View.GONE)
                    views.setViewVisibility(R.id.amount_widget_income_text, View.GONE)
                }

                // Balance mode reuses the payout title and value views, so the colors and sizes
                // set on the payout views also apply to the balance.
                3 -> {
                    views.setTextViewText(R.id.amount_widget_payout_title, "${timeTitle}结余")
                    views.setTextViewText(R.id.amount_widget_payout_text, remainValue)
                    views.setViewVisibility(R.id.amount_widget_payout_title, View.VISIBLE)
                    views.setViewVisibility(R.id.amount_widget_payout_text, View.VISIBLE)
                    views.setViewVisibility(R.id.amount_widget_income_title, View.GONE)
                    views.setViewVisibility(R.id.amount_widget_income_text, View.GONE)
                }

                else -> {
                    views.setTextViewText(R.id.amount_widget_income_title, "${timeTitle}收入")
                    views.setTextViewText(R.id.amount_widget_payout_title, "${timeTitle}支出")
                    views.setTextViewText(R.id.amount_widget_income_text, incomeValue)
                    views.setTextViewText(R.id.amount_widget_payout_text, payoutValue)
                    views.setViewVisibility(R.id.amount_widget_payout_title, View.VISIBLE)
                    views.setViewVisibility(R.id.amount_widget_payout_text, View.VISIBLE)
                    views.setViewVisibility(R.id.amount_widget_income_title, View.VISIBLE)
                    views.setViewVisibility(R.id.amount_widget_income_text, View.VISIBLE)
                }
            }

            // The per-widget background color and image path are passed as they are; either one is
            // null when the config has no value for it.
            utils.applyWidgetBackground(
                context,
                views,
                appWidgetId,
                config.backgroundColor?.toInt(),
                config.backgroundImagePath,
                R.id.amount_widget_bg_image
            )

            val isNight = utils.isNightMode(context)
            val customText = config.textColor?.toInt()
            val defaultState = WidgetConfig.fromSP(widgetData)
            val payout = defaultState.getPayoutColor()
            val income = defaultState.getIncomeColor()

            // Without a custom color, the text follows the night-mode check: white at night, black
            // by day.
            val textColor = customText ?: (if (isNight) Color.WHITE else Color.BLACK)
            val titleAlpha: Double = 0.6
            // A custom color is applied to titles at 60% of its own alpha; otherwise titles use a
            // fixed grey.
            val titleColor = if (customText != null) {
                getColorWithAlpha(customText, titleAlpha)
            } else {
                Color.parseColor("#999999")
            }

            // The add icon's tint falls back from the custom text color to the shared tint color,
            // then to the app's tint color resource.
            val iconTint = customText ?: defaultState.tintColor?.toInt()
            ?: ContextCompat.getColor(context, R.color.app_tint_color)

            views.setInt(R.id.amount_widget_add_icon, "setColorFilter", iconTint)
            views.setTextColor(R.id.amount_widget_add_text, textColor)
            views.setTextViewTextSize(R.id.amount_widget_add_text, TypedValue.COMPLEX_UNIT_SP, 14f)

            views.setTextColor(R.id.amount_widget_payout_title, titleColor)
            views.setTextColor(R.id.amount_widget_income_title, titleColor)
            views.setTextViewTextSize(R.id.amount_widget_payout_title, TypedValue.COMPLEX_UNIT_SP, 12f)
            views.setTextViewTextSize(R.id.amount_widget_income_title, TypedValue.COMPLEX_UNIT_SP, 12f)

            // A custom text color overrides both the income and payout colors, so in that case
            // amounts are no longer colored by their sign or kind.
            val finalPayoutColor = customText ?: payout
            val finalIncomeColor = customText ?: income

            when (dataType) {
                1 -> views.setTextColor(R.id.amount_widget_income_text, finalIncomeColor)
                2 -> views.setTextColor(R.id.amount_widget_payout_text, finalPayoutColor)
                3 -> {
                    // The comma is swapped back to a dot so locale output like "-12,50" parses as
                    // -12.50, which is negative and takes the payout color. Zero, and any value
                    // that fails to parse, counts as non-negative and takes the income color.
                    val isPositive = (remainValue.replace(',', '.').toDoubleOrNull() ?: 0.0) >= 0
                    val resultColor = if (isPositive) finalIncomeColor else finalPayoutColor
                    views.setTextColor(R.id.amount_widget_payout_text, resultColor)
                }

                else -> {
                    views.setTextColor(R.id.amount_widget_payout_text, finalPayoutColor)
                    views.setTextColor(R.id.amount_widget_income_text, finalIncomeColor)
                }
            }

            views.setTextViewTextSize(R.id.amount_widget_payout_text, TypedValue.COMPLEX_UNIT_SP, 16f)
            views.setTextViewTextSize(R.id.amount_widget_income_text, TypedValue.COMPLEX_UNIT_SP, 16f)

            // The whole view set is pushed at once; anything not set above shows the layout's
            // defaults.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Scales the color's existing alpha by the ratio and keeps its RGB bits. For example,
         * 0xFF336699 at 0.6 becomes alpha 255 × 0.6 = 153 (0x99), giving 0x99336699.
         */
        private fun getColorWithAlpha(color: Int, ratio: Double): Int {
            val alpha = (Color.alpha(color) * ratio).toInt()
            return (color and 0x00FFFFFF) or (alpha shl 24)
        }
    }
}
