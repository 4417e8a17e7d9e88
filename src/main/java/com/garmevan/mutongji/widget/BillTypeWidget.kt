/*
 * Renders the bill-type home-screen widget from data held in the home_widget plugin's
 * SharedPreferences. Each widget instance has its own configuration, and that configuration is
 * dropped when the instance is deleted. For every widget id, updateAppWidget reads the instance's
 * configuration and builds RemoteViews. It applies the padding, background and time label, works
 * out the text and icon colors, and reads income and payout from a statistics JSON object for the
 * configured book. It then fills up to five type buttons, each of which opens an add-bill deep
 * link for its type. Icons load asynchronously through Picasso, which updates the widget again
 * once each image arrives.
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
import android.view.View
import android.widget.RemoteViews

import com.garmevan.mutongji.R

import es.antonborri.home_widget.HomeWidgetPlugin

import org.json.JSONObject

import com.squareup.picasso.Picasso

import androidx.core.content.ContextCompat

/**
 * AppWidgetProvider for the bill-type shortcut widget.
 *
 * Each widget instance reads its own configuration from SharedPreferences
 * via [BillTypeWidgetConfig.Companion.fromSP]; the configuration is removed
 * again when the widget is deleted.
 */
class BillTypeWidget : AppWidgetProvider() {

    /**
     * This only forwards to the base class, so resizing a widget does not call updateAppWidget
     * again.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Deletes the stored configuration key for each removed widget id, so those entries do not
        // stay in the shared preferences.
        val widgetData = HomeWidgetPlugin.getData(context)
        appWidgetIds.forEach { id ->
            BillTypeWidgetConfig.removeFromSP(widgetData, id)
        }
    }

    /**
     * Each id is rendered on its own, and the preferences are looked up again for each one.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { id ->
            updateAppWidget(context, appWidgetManager, id, HomeWidgetPlugin.getData(context))
        }
    }

    companion object {
        /**
         * Whole numbers drop their decimals and other values get two places, so 12.0 gives "12"
         * and 3.5 gives "3.50". A value outside the Int range saturates in toInt and fails the
         * comparison, so it also takes the "%.2f" branch.
         */
        private fun formatAmount(v: Double): String = if (v == v.toInt().toDouble()) "${v.toInt()}" else "%.2f".format(v)

        @SuppressLint("RemoteViewLayout")
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            widgetData: SharedPreferences,
        ) {
            // fromSP returns the per-widget config if one exists. Otherwise it copies the
            // Flutter-side config into the per-widget key and returns that, or it falls back to
            // the defaults (month, book 0, data type 0).
            val config = BillTypeWidgetConfig.fromSP(widgetData, appWidgetId)

            val date = config.date
            val bookId = config.bookId
            val dataType = config.dataType

            val views = RemoteViews(context.packageName, R.layout.bill_type_widget)

            // Apply user-configured padding to the root layout
            Utils.applyWidgetRootPadding(context, views, R.id.bill_type_widget_root)

            // Full-widget click
            views.setOnClickPendingIntent(R.id.bill_type_widget_root, Utils.getPendingIntent(context, widgetData))

            // Background
            Utils.applyWidgetBackground(
                context,
                views,
                appWidgetId,
                config.backgroundColor?.toInt(),
                config.backgroundImagePath,
                R.id.bill_type_widget_background,
            )

            // Time Label
            views.setTextViewText(R.id.bill_type_widget_time, Utils.getTimeLabel(date))

            val isNight = Utils.isNightMode(context)
            // User-configured text color takes priority over system night-mode default
            val finalTextColor = config.textColor?.toInt() ?: Color.parseColor(if (isNight) "#FFFFFF" else "#000000")

            views.setTextColor(R.id.bill_type_widget_time, finalTextColor)
            views.setTextColor(R.id.bill_type_widget_stats, finalTextColor)

            val widgetConfig = WidgetConfig.fromSP(widgetData)
            // With no per-widget text color, the icon uses the global widget tint, or the
            // widget_icon_tint resource if that is unset. A per-widget text color overrides both,
            // so the icon matches the text.
            val iconTintColor =
                if (config.textColor == null) {
                    widgetConfig.tintColor?.toInt() ?: ContextCompat.getColor(context, R.color.widget_icon_tint)
                } else {
                    finalTextColor
                }
            views.setInt(R.id.bill_type_widget_icon, "setColorFilter", iconTintColor)

            // Statistics Bar (收入 / 支出)
            val key = Utils.getTimeKey(date)
            // The JSON maps each time key to an object with "income" and "payout". A missing
            // entry, a missing key or a parse failure leaves both values at 0.0.
            val statsJson = widgetData.getString("unified_statistics_$bookId", null)
            var income = 0.0
            var payout = 0.0
            if (!statsJson.isNullOrEmpty()) {
                try {
                    val obj = JSONObject(statsJson)
                    val sub = obj.optJSONObject(key)
                    if (sub != null) {
                        income = sub.optDouble("income", 0.0)
                        payout = sub.optDouble("payout", 0.0)
                    }
                } catch (e: Exception) {
                    Log.e("BillTypeWidget", "Failed to parse statistics", e)
                }
            }

            val statsText =
                when (dataType) {
                    // Zero-valued sides are left out, so income 120 with payout 35.5 shows "收120
                    // 支35.50". If both are zero, the text is empty.
                    0 -> {
                        // Income and Payout
                        val parts = mutableListOf<String>()
                        if (income != 0.0) parts.add("收${formatAmount(income)}")
                        if (payout != 0.0) parts.add("支${formatAmount(payout)}")
                        parts.joinToString("   ")
                    }
                    1 -> "收${formatAmount(income)}" // Income
                    2 -> "支${formatAmount(payout)}" // Payout
                    // For example, income 100 and payout 250.5 give "结余-150.50".
                    3 -> "结余${formatAmount(income - payout)}" // Balance
                    else -> ""
                }
            views.setTextViewText(R.id.bill_type_widget_stats, statsText)

            // Type Buttons
            val itemViewIds =
                arrayOf(
                    R.id.bill_type_item_1,
                    R.id.bill_type_item_2,
                    R.id.bill_type_item_3,
                    R.id.bill_type_item_4,
                    R.id.bill_type_item_5,
                )

            // Types stored in the config; unparsable entries are skipped
            var selectedTypes: List<BillType> =
                if (config.types.isNotEmpty()) {
                    // Gson deserializes JSON numbers inside untyped maps as Double, so tid is read
                    // through Number. A missing name becomes "", and a missing tid becomes 0.
                    config.types.mapNotNull { map ->
                        try {
                            BillType(
                                map["name"] as? String ?: "",
                                map["icon"] as? String,
                                (map["tid"] as? Number)?.toInt() ?: 0,
                            )
                        } catch (e: Exception) {
                            null
                        }
                    }
                } else {
                    emptyList()
                }
            // This branch runs when the config has no types or none of them could be parsed, and
            // it uses the list from BillTypeUtils instead.
            if (selectedTypes.isEmpty()) {
                selectedTypes = BillTypeUtils.INSTANCE.fromSP(widgetData)
            }

            if (selectedTypes.isNotEmpty()) {
                val imgViewIds =
                    arrayOf(
                        R.id.bill_type_icon_1,
                        R.id.bill_type_icon_2,
                        R.id.bill_type_icon_3,
                        R.id.bill_type_icon_4,
                        R.id.bill_type_icon_5,
                    )
                val textViewIds =
                    arrayOf(
                        R.id.bill_type_name_1,
                        R.id.bill_type_name_2,
                        R.id.bill_type_name_3,
                        R.id.bill_type_name_4,
                        R.id.bill_type_name_5,
                    )
                // The layout has exactly five slots, so only the first five types are shown. Slots
                // past the end of the list are hidden.
                for (i in 0 until 5) {
                    if (i < selectedTypes.size) {
                        val type = selectedTypes[i]
                        views.setViewVisibility(itemViewIds[i], View.VISIBLE)
                        // Name
                        views.setTextViewText(textViewIds[i], type.name)
                        // Match type name color with time button color
                        views.setTextColor(textViewIds[i], finalTextColor)
                        // Icon
                        val icon = type.icon
                        // Picasso loads the image off the main thread and pushes it into this
                        // widget's image view later. When the icon string is null or empty, no
                        // load is started and the slot keeps whatever image the layout already
                        // holds.
                        if (!icon.isNullOrEmpty()) {
                            Picasso
                                .get()
                                .load(icon)
                                .resize(128, 128)
                                .centerInside()
                                .into(views, imgViewIds[i], arrayOf(appWidgetId).toIntArray())
                        }
                        // Click → add-bill deep link for this type
                        val intent =
                            Utils.getPendingIntent(
                                context,
                                widgetData,
                                Uri.parse("mumuwidget://add?type=${type.tid}"),
                            )
                        // Each button opens the add-bill deep link carrying its own tid. Types
                        // whose tid was missing link with type=0.
                        views.setOnClickPendingIntent(itemViewIds[i], intent)
                    } else {
                        views.setViewVisibility(itemViewIds[i], View.GONE)
                    }
                }
            } else {
                for (i in 0 until 5) {
                    views.setViewVisibility(itemViewIds[i], View.GONE)
                }
            }

            // This publishes the views right away, with the icons possibly still missing. Picasso
            // applies each icon in a separate update when it finishes loading.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
