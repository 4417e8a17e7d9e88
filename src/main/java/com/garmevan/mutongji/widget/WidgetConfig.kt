/*
 * Holds the widget options stored as JSON under the "app_config" key and gives resolved colors. A
 * missing key or JSON that Gson cannot parse yields defaultConfig, with the failure logged. Colors
 * are kept as Long and narrowed to an ARGB Int only when they are read.
 */
package com.garmevan.mutongji.widget

import android.content.SharedPreferences
import android.graphics.Color
import android.util.Log

import com.google.gson.Gson

data class WidgetConfig(
    val tintColor: Long? = null,
    val icon: String? = null,
    val incomeColor: Long? = null,
    val payoutColor: Long? = null
) {
    companion object {
        /**
         * icon is the empty string, which getPendingIntent treats like null and so launches
         * MainActivity.
         */
        fun defaultConfig(): WidgetConfig {
            return WidgetConfig(
                tintColor = null,
                icon = "",
                incomeColor = null,
                payoutColor = null
            )
        }

        fun fromSP(sp: SharedPreferences): WidgetConfig {
            val jsonString = sp.getString("app_config", null)
            return if (jsonString != null) {
                try {
                    // Gson maps the JSON fields by property name.
                    Gson().fromJson(jsonString, WidgetConfig::class.java)
                } catch (e: Exception) {
                    Log.e("WidgetConfig", "Failed to parse app_config", e)
                    defaultConfig()
                }
            } else {
                defaultConfig()
            }
        }
    }

    /**
     * toInt keeps the low 32 bits, so a stored value like 0xFF00AA00 becomes the matching ARGB
     * int; null gives the fixed green.
     */
    fun getIncomeColor(): Int {
        return incomeColor?.toInt() ?: Color.parseColor("#00AA00")
    }

    /**
     * Same narrowing as getIncomeColor, with a fixed red when no color is stored.
     */
    fun getPayoutColor(): Int {
        return payoutColor?.toInt() ?: Color.parseColor("#FF4444")
    }
}
