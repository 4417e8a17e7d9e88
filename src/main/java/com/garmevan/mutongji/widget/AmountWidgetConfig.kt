/*
 * Stores and loads one widget's display settings as Gson JSON in SharedPreferences, under a key
 * built from the widget id. Reading prefers the widget's own entry. If that is missing, a shared
 * entry is copied into the widget's key, so later changes to the shared entry no longer reach this
 * widget. Defaults apply when neither entry parses.
 */
package com.garmevan.mutongji.widget

import android.content.SharedPreferences
import android.util.Log

import com.google.gson.Gson

/**
 * 金额显示组件（统计数据组件）的单组件配置
 */
data class AmountWidgetConfig(
    val dataType: Int = 0,
    val bookId: Int = 0,
    val date: String = "month",
    val backgroundColor: Long? = null,
    val backgroundImagePath: String? = null,
    val textColor: Long? = null
) {
    companion object {
        /**
         * Per-widget keys append the widget id, e.g. amount_widget_config_7; the key below is
         * shared by all widgets.
         */
        private const val NATIVE_PREFIX = "amount_widget_config_"
        private const val FLUTTER_KEY = "widget_config_amount"

        fun saveToSP(sp: SharedPreferences, appWidgetId: Int, config: AmountWidgetConfig) {
            sp.edit().putString("$NATIVE_PREFIX$appWidgetId", Gson().toJson(config)).apply()
        }

        fun removeFromSP(sp: SharedPreferences, appWidgetId: Int) {
            sp.edit().remove("$NATIVE_PREFIX$appWidgetId").apply()
        }

        fun fromSP(sp: SharedPreferences, appWidgetId: Int): AmountWidgetConfig {
            val key = "$NATIVE_PREFIX$appWidgetId"
            
            // An empty string counts the same as a missing key.
            val nativeJson = sp.getString(key, null)?.takeIf { it.isNotEmpty() }
            val nativeConfig = nativeJson?.let {
                try {
                    Gson().fromJson(it, AmountWidgetConfig::class.java)
                } catch (e: Exception) {
                    Log.e("AmountWidgetConfig", "Failed to parse native", e)
                    null
                }
            }

            val flutterJson = sp.getString(FLUTTER_KEY, null)?.takeIf { it.isNotEmpty() }
            val flutterConfig = flutterJson?.let {
                try {
                    Gson().fromJson(it, AmountWidgetConfig::class.java)
                } catch (e: Exception) {
                    Log.e("AmountWidgetConfig", "Failed to parse flutter", e)
                    null
                }
            }

            // 如果 Native 快照不存在，但 Flutter 配置存在，则冻结它 (持久化为当前组件的快照)
            if (nativeConfig == null && flutterConfig != null) {
                try {
                    // The write is queued with apply(), and the copied config is returned at once.
                    sp.edit().putString(key, Gson().toJson(flutterConfig)).apply()
                    return flutterConfig
                } catch(e: Exception) {
                    Log.e("AmountWidgetConfig", "Failed to persist frozen config", e)
                }
            }

            // Example: widget 7 with no own entry and unparsable shared JSON yields dataType 0,
            // bookId 0, date "month".
            return nativeConfig ?: flutterConfig ?: AmountWidgetConfig()
        }
    }
}
