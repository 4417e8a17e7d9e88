/*
 * Resolves a quick-action widget's look from two JSON entries in preferences: a per-widget entry
 * keyed by prefix plus widget id, and one shared entry written by the Flutter side. The per-widget
 * entry wins. If only the shared entry parses, it is copied into the per-widget key, so later
 * changes to the shared entry no longer reach that widget. saveToSP and removeFromSP write and
 * delete that same per-widget key, so after removal the next read picks up the current shared
 * entry again.
 */
package com.garmevan.mutongji.widget

import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson

data class QuickActionWidgetConfig(
    val backgroundColor: Long? = null,
    val backgroundImagePath: String? = null,
    val textColor: Long? = null
) {
    companion object {
        private const val NATIVE_PREFIX = "quick_action_widget_config_"
        private const val FLUTTER_KEY = "widget_config_quickAction"

        fun fromSP(sp: SharedPreferences, widgetId: Int): QuickActionWidgetConfig {
            val nativeKey = NATIVE_PREFIX + widgetId
            val nativeJson = sp.getString(nativeKey, null)
            var nativeConfig: QuickActionWidgetConfig? = null
            // Per-widget JSON that fails to parse is treated as absent, so a parsable shared
            // config below overwrites it.
            if (!nativeJson.isNullOrEmpty()) {
                try {
                    nativeConfig = Gson().fromJson(nativeJson, QuickActionWidgetConfig::class.java)
                } catch (e: Exception) {
                    Log.e("QuickActionWidgetConfig", "Failed to parse native", e)
                }
            }
            val flutterJson = sp.getString(FLUTTER_KEY, null)
            var flutterConfig: QuickActionWidgetConfig? = null
            if (!flutterJson.isNullOrEmpty()) {
                try {
                    flutterConfig = Gson().fromJson(flutterJson, QuickActionWidgetConfig::class.java)
                } catch (e: Exception) {
                    Log.e("QuickActionWidgetConfig", "Failed to parse flutter", e)
                }
            }
            // Freeze the Flutter config for this widget when it has none of its own
            if (nativeConfig == null && flutterConfig != null) {
                try {
                    sp.edit().putString(nativeKey, Gson().toJson(flutterConfig)).apply()
                } catch (e: Exception) {
                    Log.e("QuickActionWidgetConfig", "Failed to persist frozen config", e)
                }
            }
            // Example: with neither key present, nothing is written and a config with all three
            // fields null is returned.
            return nativeConfig ?: flutterConfig ?: QuickActionWidgetConfig()
        }

        fun saveToSP(sp: SharedPreferences, widgetId: Int, config: QuickActionWidgetConfig) {
            sp.edit().putString(NATIVE_PREFIX + widgetId, Gson().toJson(config)).apply()
        }

        fun removeFromSP(sp: SharedPreferences, widgetId: Int) {
            sp.edit().remove(NATIVE_PREFIX + widgetId).apply()
        }
    }
}
