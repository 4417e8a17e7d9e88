/*
 * Keeps each widget's display settings as Gson JSON in SharedPreferences. fromSP reads the
 * widget's own key first, then falls back to one shared FLUTTER_KEY entry and copies it under the
 * widget's key, so later changes to the shared entry no longer affect that widget. removeFromSP
 * deletes only the per-widget copy.
 */
package com.garmevan.mutongji.widget

import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson

data class SingleAmountWidgetConfig(
    val dataType: Int = 0,
    val bookId: Int = 0,
    val date: String = "month",
    val backgroundColor: Long? = null,
    val backgroundImagePath: String? = null,
    val textColor: Long? = null
) {
    companion object {
        private const val NATIVE_PREFIX = "single_amount_widget_config_"
        private const val FLUTTER_KEY = "widget_config_singleAmount"

        /**
         * Returns the parsed per-widget config if present, else the shared one, else all defaults;
         * an empty string or unparsable JSON counts as absent.
         */
        fun fromSP(sp: SharedPreferences, widgetId: Int): SingleAmountWidgetConfig {
            val nativeKey = NATIVE_PREFIX + widgetId
            val nativeJson = sp.getString(nativeKey, null)
            val native: SingleAmountWidgetConfig? = if (!nativeJson.isNullOrEmpty()) {
                try {
                    Gson().fromJson(nativeJson, SingleAmountWidgetConfig::class.java)
                } catch (e: Exception) {
                    Log.e("SingleAmountWidgetConfig", "Failed to parse native", e)
                    null
                }
            } else {
                null
            }
            val flutterJson = sp.getString(FLUTTER_KEY, null)
            val flutter: SingleAmountWidgetConfig? = if (!flutterJson.isNullOrEmpty()) {
                try {
                    Gson().fromJson(flutterJson, SingleAmountWidgetConfig::class.java)
                } catch (e: Exception) {
                    Log.e("SingleAmountWidgetConfig", "Failed to parse flutter", e)
                    null
                }
            } else {
                null
            }
            // 首次读取时把 Flutter 端的配置固化到该小组件自己的键下
            if (native == null && flutter != null) {
                try {
                    // apply() writes asynchronously; if this throws, the error is only logged and
                    // the shared config is still returned.
                    sp.edit().putString(nativeKey, Gson().toJson(flutter)).apply()
                } catch (e: Exception) {
                    Log.e("SingleAmountWidgetConfig", "Failed to persist frozen config", e)
                }
                return flutter
            }
            return native ?: flutter ?: SingleAmountWidgetConfig()
        }



        /**
         * The shared entry stays, so fromSP for this id would copy it again.
         */
        fun removeFromSP(sp: SharedPreferences, widgetId: Int) {
            sp.edit().remove(NATIVE_PREFIX + widgetId).apply()
        }
    }
}
