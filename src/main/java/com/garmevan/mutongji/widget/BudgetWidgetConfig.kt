/*
 * Holds the budget widget's display settings and loads them from a JSON string stored under one
 * preferences key. The widget id never selects a different entry, so every instance gets the same
 * settings.
 */
package com.garmevan.mutongji.widget

import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson

/**
 * 预算小组件配置
 */
data class BudgetWidgetConfig(
    val bookId: Int = 0,
    val bookName: String = "全部账本",
    val date: String = "month",
    val backgroundColor: Long? = null,
    val backgroundImagePath: String? = null,
    val textColor: Long? = null
) {
    companion object {
        private const val FLUTTER_KEY = "widget_config_budget"

        @Suppress("UNUSED_PARAMETER")
        fun removeFromSP(sp: SharedPreferences, appWidgetId: Int) {
        }

        fun fromSP(sp: SharedPreferences, appWidgetId: Int): BudgetWidgetConfig {
            // 目前预算小组件统一读取 Flutter 侧写入的共享配置
            val configKey = FLUTTER_KEY
            val configStr = sp.getString(configKey, null)

            // A null, empty or malformed string yields the defaults, which are the monthly period
            // and no custom colors or image.
            if (configStr != null && configStr.isNotEmpty()) {
                try {
                    return Gson().fromJson(configStr, BudgetWidgetConfig::class.java)
                } catch (e: Exception) {
                    Log.e("BudgetWidgetConfig", "Failed to parse flutter config", e)
                }
            }

            // 返回默认配置
            return BudgetWidgetConfig()
        }
    }
}
