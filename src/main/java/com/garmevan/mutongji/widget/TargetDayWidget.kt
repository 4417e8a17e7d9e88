/*
 * Shows one anniversary entry from the home_widget shared preferences as a widget with a name, a
 * live day count, a date line, colors, a background and a tap link. onUpdate reads those
 * preferences and calls updateTargetDayWidget for each widget id. That method picks the entry
 * from, in order, the per-widget key "appwidget_<id>", the targetId in "widget_config_targetDay"
 * (which it then saves under the per-widget key), or a nearest-entry scan of "target_days". It
 * then fills RemoteViews and pushes them through AppWidgetManager. onDeleted removes the
 * per-widget key.
 */
package com.garmevan.mutongji.widget

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.garmevan.mutongji.R
import es.antonborri.home_widget.HomeWidgetPlugin
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class TargetDayWidget : AppWidgetProvider() {

    companion object {
        /**
         * Starts from the stored recordDays and shifts it by the whole days between
         * recordTimestamp and today, both cut to local midnight. Example: recordDays 10 recorded 3
         * days ago gives 13 when isPass, counting up, or 7 otherwise, counting down, which can go
         * below zero. It returns 0 without data, and the stored value when the timestamp is
         * missing or not in the past.
         */
        private fun calculateRecordDays(day: JSONObject, hasData: Boolean): Int {
            if (!hasData) return 0
            val recordDays = day.optInt("recordDays", 0)
            val recordTimestamp = day.optLong("recordTimestamp", 0L)
            if (recordTimestamp <= 0L) return recordDays

            val targetCal = Calendar.getInstance().apply {
                timeInMillis = recordTimestamp
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val todayCal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Rounding rather than truncating absorbs daylight-saving shifts: 23 hours between
            // midnights is 0.958 days, which rounds to 1.
            val diffDays = Math.round((todayCal.timeInMillis - targetCal.timeInMillis) / (1000.0 * 60 * 60 * 24)).toInt()
            if (diffDays <= 0) return recordDays
            return if (day.optBoolean("isPass", false)) recordDays + diffDays else recordDays - diffDays
        }

        @SuppressLint("RemoteViewLayout")
        internal fun updateTargetDayWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, widgetData: SharedPreferences) {
            val selectedTargetIdStr = widgetData.getString(
                "appwidget_${appWidgetId}", ""
            )
            // The default "" or any non-numeric text gives null, which sends control to the shared
            // config.
            var selectedTargetId = selectedTargetIdStr?.toIntOrNull()
            if (selectedTargetId == null) {
                val mainConfig = widgetData.getString("widget_config_targetDay", null)
                if (!mainConfig.isNullOrEmpty()) {
                    try {
                        // A config without targetId stores "0". That parses to 0, not null, so
                        // later updates skip this branch and use the nearest-entry scan.
                        selectedTargetId = org.json.JSONObject(mainConfig).optInt("targetId", 0)
                        widgetData.edit().putString("appwidget_${appWidgetId}", selectedTargetId.toString()).apply()
                    } catch (e: Exception) {
                        // A parse failure leaves the id null, and it becomes 0 below.
                        Log.e("TargetDayWidget", "Failed to parse widget_config_targetDay", e)
                    }
                }
            }
            // 0 means no explicit selection and leads to the nearest-entry scan.
            selectedTargetId = selectedTargetId ?: 0

            val views = RemoteViews(context.packageName, R.layout.target_day_widget)
            Utils.applyWidgetRootPadding(context, views, R.id.target_day_widget_root)

            // 处理目标日颜色
            var foregroundColor = Color.parseColor(if (Utils.isNightMode(context)) "#FFFFFF" else "#000000")

            // 读取目标日数据
            val targetDaysStr = widgetData.getString("target_days", "[]") ?: "[]"
            // A malformed array is treated as empty, so the placeholder text appears.
            val targetDaysArray = try {
                org.json.JSONArray(targetDaysStr)
            } catch (e: Exception) {
                Log.e("TargetDayWidget", "Failed to parse target_days", e)
                org.json.JSONArray()
            }
            val hasDays = targetDaysArray.length() > 0

            var selectedDay: JSONObject? = null
            // With an explicit id this takes the first entry whose targetId matches. If none
            // matches, selectedDay stays null and the block below picks an entry instead.
            if (selectedTargetId > 0) {
                for (i in 0 until targetDaysArray.length()) {
                    val dayObj = targetDaysArray.getJSONObject(i)
                    if (dayObj.optInt("targetId", 0) == selectedTargetId) {
                        selectedDay = dayObj
                        break
                    }
                }
            } else {
                if (targetDaysArray.length() > 0) {
                    var nearestPassDay: JSONObject? = null
                    var nearestPassDays = Int.MAX_VALUE
                    var nearestNotPassDay: JSONObject? = null
                    var nearestNotPassDays = Int.MAX_VALUE

                    // Picks the not-passed entry with the lowest stored recordDays, and falls back
                    // to the lowest passed entry only if there is none. Example: not-passed {5,
                    // 12} and passed {1} gives 5. Ties keep the earlier array entry. An entry
                    // lacking recordDays reads as Int.MAX_VALUE and can never win the strict
                    // comparison.
                    for (i in 0 until targetDaysArray.length()) {
                        val dayObj = targetDaysArray.getJSONObject(i)
                        val isPass = dayObj.optBoolean("isPass", false)
                        val recordDays = dayObj.optInt("recordDays", Int.MAX_VALUE)

                        if (isPass) {
                            if (recordDays < nearestPassDays) {
                                nearestPassDays = recordDays
                                nearestPassDay = dayObj
                            }
                        } else {
                            if (recordDays < nearestNotPassDays) {
                                nearestNotPassDays = recordDays
                                nearestNotPassDay = dayObj
                            }
                        }
                    }
                    selectedDay = nearestNotPassDay ?: nearestPassDay ?: JSONObject()
                }
            }

            // Runs when an explicit id matched nothing or the scan returned an empty object, and
            // repeats the same nearest-entry rule.
            if (selectedDay == null || selectedDay.length() == 0) {
                if (targetDaysArray.length() > 0) {
                    var nearestPassDay: JSONObject? = null
                    var nearestPassDays = Int.MAX_VALUE
                    var nearestNotPassDay: JSONObject? = null
                    var nearestNotPassDays = Int.MAX_VALUE

                    for (i in 0 until targetDaysArray.length()) {
                        val dayObj = targetDaysArray.getJSONObject(i)
                        val isPass = dayObj.optBoolean("isPass", false)
                        val recordDays = dayObj.optInt("recordDays", Int.MAX_VALUE)

                        if (isPass) {
                            if (recordDays < nearestPassDays) {
                                nearestPassDays = recordDays
                                nearestPassDay = dayObj
                            }
                        } else {
                            if (recordDays < nearestNotPassDays) {
                                nearestNotPassDays = recordDays
                                nearestNotPassDay = dayObj
                            }
                        }
                    }
                    selectedDay = nearestNotPassDay ?: nearestPassDay ?: JSONObject()
                }
            }

            val targetDay = selectedDay ?: JSONObject()

            // An empty object means no entry is shown: the name falls to a placeholder, the count
            // to 0, and the date to "".
            val hasValidDay = targetDay.length() > 0

            if (targetDay.has("foregroundColor")) {
                try {
                    // Reading the value as a long accepts ARGB values above Int.MAX_VALUE, such as
                    // 0xFF000000 (4278190080). toInt keeps the low 32 bits, which gives the signed
                    // int color the views expect.
                    foregroundColor = targetDay.optLong("foregroundColor").toInt()
                } catch (e: Exception) {
                    // keep the default color
                }
            }

            val targetDayName = targetDay.optString("name", "")
            val isPass = targetDay.optBoolean("isPass", false)

            // The entry name gets a suffix that depends on isPass. "暂无纪念日" appears only when the
            // array is empty and no id is selected. Any other case without an entry, such as an id
            // set but no data, gives "请选择纪念日".
            val name = when {
                hasValidDay && targetDayName.isNotEmpty() -> "$targetDayName${if (isPass) "已经" else "还有"}"
                hasValidDay -> ""
                !hasDays && selectedTargetId == 0 -> "暂无纪念日"
                else -> "请选择纪念日"
            }
            
            views.setTextViewText(R.id.target_day_widget_name, name)

            // The count is recomputed on each render from the timestamp, so it advances daily
            // without new data from the app.
            val recordDays = calculateRecordDays(targetDay, hasValidDay)

            views.setTextViewText(R.id.target_day_widget_day, recordDays.toString())

            val dateDesc = if (hasValidDay) targetDay.optString("dateDesc", "") else ""
            views.setTextViewText(R.id.target_day_widget_date, dateDesc)

            views.setTextColor(R.id.target_day_widget_name, foregroundColor)
            views.setTextColor(R.id.target_day_widget_day, foregroundColor)
            views.setTextColor(R.id.target_day_widget_date, foregroundColor)

            // A blank or missing backgroundUri is passed on as null.
            var backgroundUri: String? = null
            if (targetDay.optString("backgroundUri", "").isNotEmpty()) {
                backgroundUri = targetDay.optString("backgroundUri", "")
            }
            Utils.applyWidgetBackground(context, views, appWidgetId, null, backgroundUri, R.id.target_day_widget_bg)

            // The link uses the shown entry's own targetId, which may come from the fallback scan,
            // and otherwise the selected id. A value of 0 or less passes a null uri to
            // getPendingIntent.
            val finalTargetId = if (targetDay.length() > 0) targetDay.optInt("targetId", 0) else selectedTargetId
            val uri = if (finalTargetId > 0) Uri.parse("mumuwidget://targetday?targetId=$finalTargetId&homeWidget") else null
            val pendingIntent = Utils.getPendingIntent(context, widgetData, uri)
            views.setOnClickPendingIntent(R.id.target_day_widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // Preferences are fetched inside the loop, once per widget id.
            val widgetData = HomeWidgetPlugin.getData(context)
            updateTargetDayWidget(context, appWidgetManager, appWidgetId, widgetData)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val widgetData = HomeWidgetPlugin.getData(context)
        for (appWidgetId in appWidgetIds) {
            // Drops the id saved during rendering, so this widget's selection no longer stays in
            // the preferences.
            widgetData.edit().remove("appwidget_${appWidgetId}").apply()
        }
    }
}
