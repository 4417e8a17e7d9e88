package com.garmevan.mutongji.widget

import android.content.SharedPreferences
import android.util.Log

import com.google.gson.Gson

/**
 * All configuration for a BillTypeWidget instance, stored as JSON in
 * SharedPreferences under the key `"bill_type_widget_config_<appWidgetId>"`.
 * If no per-widget config exists yet, the Flutter-side config under
 * `"widget_config_billType"` is copied into the per-widget key.
 *
 * @param selectedTypeIds  IDs of bill types chosen by the user.
 * @param dataType         0=income and payout, 1=income, 2=payout, 3=balance
 * @param bookId           Book (ledger) ID.
 * @param date             Time scope, "month" by default.
 * @param types            Selected types as maps with "name", "icon" and "tid".
 * @param backgroundColor  Background color, null = not set.
 * @param backgroundImagePath  Path of a custom background image.
 * @param textColor        Text color, null = night-mode default.
 */
data class BillTypeWidgetConfig(
    val selectedTypeIds: List<Int> = emptyList(),
    val dataType: Int = 0,
    val bookId: Int = 0,
    val date: String = "month",
    val types: List<Map<String, Any>> = emptyList(),
    val backgroundColor: Long? = null,
    val backgroundImagePath: String? = null,
    val textColor: Long? = null,
) {
    companion object {
        private const val NATIVE_CONFIG_KEY_PREFIX = "bill_type_widget_config_"

        /**
         * Precedence is per-widget JSON, then the Flutter-side JSON, then defaults. Unparsable
         * JSON counts as absent.
         */
        fun fromSP(sp: SharedPreferences, appWidgetId: Int): BillTypeWidgetConfig {
            val nativeKey = "$NATIVE_CONFIG_KEY_PREFIX$appWidgetId"

            val nativeJson = sp.getString(nativeKey, null)
            val nativeConfig =
                if (!nativeJson.isNullOrEmpty()) {
                    try {
                        Gson().fromJson(nativeJson, BillTypeWidgetConfig::class.java)
                    } catch (e: Exception) {
                        Log.e("BillTypeWidgetConfig", "Failed to parse widget config JSON", e)
                        null
                    }
                } else {
                    null
                }

            val flutterJson = sp.getString("widget_config_billType", null)
            val flutterConfig =
                if (!flutterJson.isNullOrEmpty()) {
                    try {
                        Gson().fromJson(flutterJson, BillTypeWidgetConfig::class.java)
                    } catch (e: Exception) {
                        Log.e("BillTypeWidgetConfig", "Failed to parse Flutter config JSON", e)
                        null
                    }
                } else {
                    null
                }

            // One-time freeze: copy Flutter global config into per-widget key
            if (nativeConfig == null && flutterConfig != null) {
                try {
                    sp.edit().putString(nativeKey, Gson().toJson(flutterConfig)).apply()
                    return flutterConfig
                } catch (e: Exception) {
                    // If the copy cannot be written, the Flutter config is still returned below.
                    // The copy is then retried on the next read.
                    Log.e("BillTypeWidgetConfig", "Failed to persist frozen config", e)
                }
            }

            // This never returns null. A widget with no stored config gets "month", book 0 and
            // data type 0.
            return nativeConfig ?: flutterConfig ?: BillTypeWidgetConfig()
        }

        fun saveToSP(
            sp: SharedPreferences,
            appWidgetId: Int,
            config: BillTypeWidgetConfig,
        ) {
            val key = "$NATIVE_CONFIG_KEY_PREFIX$appWidgetId"
            try {
                val json = Gson().toJson(config)
                sp.edit().putString(key, json).apply()
            } catch (e: Exception) {
                Log.e("BillTypeWidgetConfig", "Failed to save config JSON", e)
            }
        }

        fun removeFromSP(
            sp: SharedPreferences,
            appWidgetId: Int,
        ) {
            val key = "$NATIVE_CONFIG_KEY_PREFIX$appWidgetId"
            // Removing a key that was never written leaves the preferences unchanged.
            sp.edit().remove(key).apply()
        }
    }
}
