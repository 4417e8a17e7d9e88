/*
 * Stores a widget's tint colour and icon, read with Gson from the JSON string kept under
 * "app_config" in SharedPreferences.
 */
package com.garmevan.mutongji.widget

import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson

data class AppConfig(val tintColor: Long?, val icon: String?) {
    companion object {
        fun defaultConfig(): AppConfig {
            return AppConfig(null, "")
        }
        fun fromSP(sp: SharedPreferences): AppConfig {
            val config = sp.getString("app_config", null)
            Log.d("mutone", config.toString())
            // A missing key returns null, which selects the default of no tint and an empty icon
            // rather than parsing.
            return if (config != null) {
                Gson().fromJson(config, AppConfig::class.java)
            } else {
                defaultConfig()
            }
        }
    }
}
