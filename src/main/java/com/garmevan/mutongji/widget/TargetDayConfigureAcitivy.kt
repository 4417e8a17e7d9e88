/*
 * Shows a dialog-sized configuration screen when a target-day widget is placed, listing a nearest
 * entry followed by every target day in the target_days JSON string from the HomeWidgetPlugin
 * preferences. Choosing an entry, or finding the list empty, stores the chosen target id under a
 * per-widget key, renders the widget through TargetDayWidget.updateTargetDayWidget, and returns
 * RESULT_OK with the widget id. TargetDayAdapter supplies the rows, with each list position
 * shifted by one against the JSON index.
 */
package com.garmevan.mutongji.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.garmevan.mutongji.R

import es.antonborri.home_widget.HomeWidgetPlugin

class TargetDayConfigureAcitivy : Activity() {

    companion object {
        /**
         * Joined with the widget id to form the preference key, e.g. id 42 gives appwidget_42; the
         * stored value is the target id as a string.
         */
        const val PREF_PREFIX_KEY = "appwidget_"
    }

    /**
     * Stays 0 when the launching intent has no extras, and 0 equals INVALID_APPWIDGET_ID, so that
     * case ends in finish.
     */
    var appWidgetId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set first so that leaving early, by back press or an invalid id, reports a cancel and
        // the host does not add the widget.
        setResult(RESULT_CANCELED)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_DIM_BEHIND,
            WindowManager.LayoutParams.FLAG_DIM_BEHIND
        )
        val params = window.attributes
        // The window takes 90% of the screen width, e.g. 972 px on a 1080 px display, centered,
        // with height fitting the content and the background dimmed by half.
        params.width = (resources.displayMetrics.widthPixels * 0.9).toInt()
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.gravity = Gravity.CENTER
        params.alpha = 1.0f
        params.dimAmount = 0.5f
        window.attributes = params

        setContentView(R.layout.target_day_configure)

        val intent = intent
        val extras = intent?.extras
        if (extras != null) {
            // The literal key equals the value of AppWidgetManager.EXTRA_APPWIDGET_ID.
            appWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID)
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val context = this@TargetDayConfigureAcitivy
        val widgetData = HomeWidgetPlugin.getData(context)
        val targetDaysJson = widgetData.getString("target_days", "[]") ?: "[]"
        // Malformed JSON is logged and treated as an empty list, which then takes the same path as
        // having no target days.
        val targetDays = try {
            org.json.JSONArray(targetDaysJson)
        } catch (e: Exception) {
            Log.e("TargetDayConfigure", "解析 target_days 失败: $targetDaysJson", e)
            org.json.JSONArray()
        }

        // With nothing to choose, the widget is bound to id 0, the same value the nearest entry
        // stores, and configuration completes without showing the list.
        if (targetDays.length() == 0) {
            widgetData.edit()
                .putString(PREF_PREFIX_KEY + appWidgetId, "0")
                .apply()
            val appWidgetManager = AppWidgetManager.getInstance(this)
            TargetDayWidget.updateTargetDayWidget(this, appWidgetManager, appWidgetId, widgetData)
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
            return
        }

        val listView = findViewById<ListView>(R.id.configure_list)

        val arrayAdapter = TargetDayAdapter(context, targetDays)

        listView.adapter = arrayAdapter
        listView.setOnItemClickListener { parent: AdapterView<*>, view: View, position, id: Long ->
            // Position 0 is the "nearest" entry, stored as target id 0
            val targetId = if (position == 0) {
                0
            } else {
                // Other rows map to JSON index position - 1, e.g. row 3 reads element 2; a missing
                // targetId falls back to 0, the same as nearest.
                targetDays.getJSONObject(position - 1).optInt("targetId", 0)
            }
            // apply updates the in-memory preferences at once, so the update below, given the same
            // object, already sees the new key.
            widgetData.edit()
                .putString(PREF_PREFIX_KEY + appWidgetId, targetId.toString())
                .apply()

            val appWidgetManager = AppWidgetManager.getInstance(this)
            TargetDayWidget.updateTargetDayWidget(this, appWidgetManager, appWidgetId, widgetData)
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        }
    }

    class TargetDayAdapter(
        val context: Context,
        val targetDays: org.json.JSONArray
    ) : BaseAdapter() {

        /**
         * One extra row is counted for the nearest entry at position 0.
         */
        override fun getCount(): Int = targetDays.length() + 1

        /**
         * Items and ids are not used, since the click listener works from the position alone.
         */
        override fun getItem(position: Int): Any? = null

        override fun getItemId(position: Int): Long = 0L

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            // Rows reuse convertView when the list offers one and inflate a new row only when it
            // is null.
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            if (view == null) {
                view = inflater.inflate(R.layout.target_day_list_item, parent, false)
            }

            val nameView = view!!.findViewById<TextView>(R.id.target_day_list_item_name)

            if (position == 0) {
                nameView.text = context.getString(R.string.target_day_widget_nearest)
            } else {
                // Row text comes from each object's name field, offset by one in the same way as
                // the click mapping.
                val day = targetDays.getJSONObject(position - 1)
                nameView.text = day.getString("name")
            }

            return view
        }
    }
}
