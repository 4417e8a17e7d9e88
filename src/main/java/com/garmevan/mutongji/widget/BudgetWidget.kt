/*
 * Draws a home-screen budget widget from data that the home_widget plugin keeps in
 * SharedPreferences. The update and resize callbacks both go through updateAppWidget. It reads the
 * shared widget config and a JSON statistics blob, derives a percentage and picks colors from the
 * config or from night mode. It then pushes a single RemoteViews to AppWidgetManager. The bar is
 * set natively on Android 12 and later and as a rendered bitmap below that. If any step throws, a
 * fixed placeholder layout with zero amounts is pushed instead.
 */
package com.garmevan.mutongji.widget

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.widget.RemoteViews
import com.google.gson.Gson
import com.garmevan.mutongji.R
import es.antonborri.home_widget.HomeWidgetPlugin
import java.lang.reflect.Type
import java.util.Locale
import kotlin.math.abs
import com.google.gson.reflect.TypeToken

class BudgetWidget : AppWidgetProvider() {

    /**
     * Redraws each requested instance, and each call rereads the shared preferences, so every
     * instance shows the latest stored data.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { widgetId ->
            updateAppWidget(
                context,
                appWidgetManager,
                widgetId,
                HomeWidgetPlugin.getData(context)
            )
        }
    }

    /**
     * Runs when the widget is resized or its options change. The parameters are nullable in this
     * override, so a redraw happens only when both the context and the manager are present.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        if (context != null && appWidgetManager != null) {
            updateAppWidget(
                context,
                appWidgetManager,
                appWidgetId,
                HomeWidgetPlugin.getData(context)
            )
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val widgetData = HomeWidgetPlugin.getData(context)
        appWidgetIds.forEach { widgetId ->
            BudgetWidgetConfig.removeFromSP(widgetData, widgetId)
        }
    }

    companion object {
        private const val TAG = "BudgetWidget"

        private fun createViews(context: Context): RemoteViews {
            // From Android 12 the three-argument constructor also gives the inflated root the id
            // R.id.i0, the same id passed for padding and click handling below.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                RemoteViews(context.packageName, R.layout.g, R.id.i0)
            } else {
                RemoteViews(context.packageName, R.layout.g)
            }
        }

        @SuppressLint("RemoteViewLayout")
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            widgetData: SharedPreferences
        ) {
            try {
                val views = createViews(context)
                Utils.applyWidgetRootPadding(context, views, R.id.i0)

                // A failure while building the click intent is logged and swallowed, so the rest
                // of the widget still renders without it.
                try {
                    views.setOnClickPendingIntent(
                        R.id.i0,
                        Utils.getPendingIntent(context, widgetData)
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to set click intent", e)
                }

                val widgetConfig = BudgetWidgetConfig.fromSP(widgetData, appWidgetId)
                // Colors are stored as Long, and toInt keeps the low 32 bits, which hold the ARGB
                // value.
                val backgroundColor = widgetConfig.backgroundColor?.toInt()

                Utils.applyWidgetBackground(
                    context,
                    views,
                    appWidgetId,
                    backgroundColor,
                    widgetConfig.backgroundImagePath,
                    R.id.d0
                )

                // Gson decodes JSON numbers into Double inside an untyped map, hence the casts to
                // Number. A missing or unparsable blob, or a missing key, leaves the affected
                // amounts at 0.0.
                val widgetWidgetDataMap = getBudgetWidgetData(widgetData)
                val statistics = widgetWidgetDataMap?.get("statistics") as? Map<*, *>
                val budget = (statistics?.get("budget") as? Number)?.toDouble() ?: 0.0
                val spent = (statistics?.get("spent") as? Number)?.toDouble() ?: 0.0
                val remaining = (statistics?.get("remaining") as? Number)?.toDouble() ?: 0.0

                // The percentage comes from remaining rather than spent. Budget 1000 with
                // remaining 250 gives 75, remaining -200 gives 120 clamped to 100, and remaining
                // above the budget goes negative and clamps to 0. A zero or negative budget skips
                // the division and shows 0.
                val progressPercent = if (budget > 0) {
                    (((budget - remaining) / budget) * 100).toInt().coerceIn(0, 100)
                } else {
                    0
                }

                val isDarkMode = Utils.isNightMode(context)
                val payoutColor = WidgetConfig.fromSP(widgetData).getPayoutColor()
                val textColor = widgetConfig.textColor?.toInt() ?: getThemeColor(isDarkMode)

                // With a custom text color the track reuses it at a tenth of its alpha; otherwise
                // a faint white or black is chosen by night mode.
                val progressTrackColor = widgetConfig.textColor?.let {
                    getColorWithAlpha(it.toInt(), 0.10)
                } ?: if (isDarkMode) Color.parseColor("#1AFFFFFF") else Color.parseColor("#0D000000")
                val progressColor = widgetConfig.textColor?.toInt() ?: payoutColor
                val secondaryTextColor = widgetConfig.textColor?.let {
                    getColorWithAlpha(it.toInt(), 0.60)
                } ?: Color.parseColor("#999999")
                // An overspent budget (remaining below zero) shows in red even when a custom text
                // color is set. Its label switches to overspent and the amount is shown as an
                // absolute value.
                val remainingTextColor = when {
                    remaining >= 0 -> widgetConfig.textColor?.toInt()
                        ?: if (isDarkMode) Color.parseColor("#DEFFFFFF") else Color.parseColor("#DE000000")
                    else -> Color.parseColor("#FF0000")
                }

                views.setTextViewText(R.id.l0, getBudgetLabel(widgetConfig.date))
                views.setTextViewText(R.id.e0, "$progressPercent%")
                views.setTextViewText(R.id.k0, "已花费 ${formatAmount(spent)}")
                views.setTextViewText(R.id.h0, if (remaining >= 0) "剩余预算" else "已超支")
                views.setTextViewText(R.id.g0, formatAmount(abs(remaining)))

                views.setTextColor(R.id.l0, textColor)
                views.setTextColor(R.id.e0, textColor)
                views.setTextColor(R.id.k0, secondaryTextColor)
                views.setTextColor(R.id.h0, secondaryTextColor)
                views.setTextColor(R.id.g0, remainingTextColor)
                views.setTextViewTextSize(R.id.g0, TypedValue.COMPLEX_UNIT_SP, 20f)

                // RemoteViews.setColorStateList needs Android 12, so older versions get a
                // prerendered bitmap set on the same view id instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    views.setColorStateList(
                        R.id.f0,
                        "setProgressBackgroundTintList",
                        ColorStateList.valueOf(progressTrackColor)
                    )
                    views.setColorStateList(
                        R.id.f0,
                        "setProgressTintList",
                        ColorStateList.valueOf(progressColor)
                    )
                    views.setProgressBar(R.id.f0, 100, progressPercent, false)
                } else {
                    // The bitmap is 25 times as wide as it is tall, so a 12 px height gives a 300
                    // x 12 bitmap. coerceAtLeast keeps the height at 1 px or more.
                    val progressHeight = Utils.dpToPx(context, 6f).coerceAtLeast(1)
                    val progressBitmap = BudgetWidgetProgress.render(
                        progressHeight * 25,
                        progressHeight,
                        progressPercent,
                        progressTrackColor,
                        progressColor
                    )
                    views.setImageViewBitmap(R.id.f0, progressBitmap)
                }

                // Nothing reaches the screen until this single push, and an exception in any
                // earlier step skips it and lands in the fallback below.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update widget $appWidgetId", e)
                // The fallback starts from a fresh layout with a zero bar and placeholder texts,
                // and sets no background, colors or click intent. A failure here is only logged.
                try {
                    val errorViews = createViews(context)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        errorViews.setProgressBar(R.id.f0, 100, 0, false)
                    } else {
                        errorViews.setImageViewResource(R.id.f0, R.drawable.E)
                    }
                    listOf(
                        R.id.l0 to "预算",
                        R.id.e0 to "0%",
                        R.id.k0 to "已花费 ¥0",
                        R.id.h0 to "剩余预算",
                        R.id.g0 to "¥0.00"
                    ).forEach { (viewId, value) ->
                        errorViews.setTextViewText(viewId, value)
                    }
                    appWidgetManager.updateAppWidget(appWidgetId, errorViews)
                } catch (fallbackException: Exception) {
                    Log.e(TAG, "Failed to update widget with error view", fallbackException)
                }
            }
        }

        /**
         * Unknown period values fall back to the monthly label.
         */
        private fun getBudgetLabel(date: String): String {
            return when (date) {
                "month" -> "月预算"
                "year" -> "年预算"
                "all" -> "总预算"
                "week" -> "周预算"
                else -> "月预算"
            }
        }

        /**
         * Rounds to two decimals with a locale-independent dot, then strips trailing zeros and a
         * bare dot. For example, 12.50 becomes 12.5, 12.00 becomes 12 and 0.0 becomes 0.
         */
        private fun formatAmount(value: Double): String {
            return String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.')
        }

        private fun getThemeColor(isNightMode: Boolean): Int {
            return Color.parseColor(if (isNightMode) "#FFFFFF" else "#000000")
        }

        /**
         * Scales the color's existing alpha instead of replacing it. For example, 0xFF336699 at
         * 0.60 gets alpha 153 and becomes 0x99336699, while a fully transparent color stays
         * transparent.
         */
        private fun getColorWithAlpha(color: Int, alpha: Double): Int {
            val a = (alpha * ((color ushr 24) and 0xFF)).toInt()
            return a shl 24 or (color and 0xFFFFFF)
        }

        /**
         * Returns null both when the key is absent and when parsing fails, so the caller treats
         * the two cases alike.
         */
        private fun getBudgetWidgetData(widgetData: SharedPreferences): Map<String, Any>? {
            val budgetWidgetDataString = widgetData.getString("budget_widget_data", null)
            if (budgetWidgetDataString == null) return null

            return try {
                val type: Type = TypeToken.getParameterized(Map::class.java, String::class.java, Any::class.java).type
                Gson().fromJson(budgetWidgetDataString, type)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse budget widget data", e)
                null
            }
        }
    }
}
