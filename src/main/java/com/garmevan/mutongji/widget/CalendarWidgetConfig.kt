/*
 * Loads the calendar widget's display settings from one JSON string under a single preferences
 * key, so every widget instance reads the same settings. When that key is absent, empty or
 * unparsable, a config holding only the defaults below is returned.
 */
package com.garmevan.mutongji.widget

import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson

data class CalendarWidgetConfig(
    val bookId: Int = 0,
    val bookName: String = "全部账本",
    val dateType: Int = 0,
    val hotmapEnabled: Boolean = false,
    val weekStartDay: Int = 7,
    val monthStartDay: Int = 1,
    val incomeColor: Long? = null,
    val payoutColor: Long? = null,
    val backgroundColor: Long? = null,
    val backgroundImagePath: String? = null,
    val textColor: Long? = null
) {
    companion object {
        private const val FLUTTER_KEY = "widget_config_calendar"

        fun fromSP(sp: SharedPreferences, widgetId: Int): CalendarWidgetConfig {
            // Read the config stored by the Flutter side
            val flutterJson = sp.getString(FLUTTER_KEY, null)
            if (!flutterJson.isNullOrEmpty()) {
                try {
                    // A parse error is logged and swallowed, so control falls through to the
                    // default config below instead of failing the widget update.
                    return Gson().fromJson(flutterJson, CalendarWidgetConfig::class.java)
                } catch (e: Exception) {
                    Log.e("CalendarWidgetConfig", "Failed to parse flutter config", e)
                }
            }
            return CalendarWidgetConfig()
        }

        fun removeFromSP(sp: SharedPreferences, widgetId: Int) {
            // Nothing is stored per widget
        }
    }
}
