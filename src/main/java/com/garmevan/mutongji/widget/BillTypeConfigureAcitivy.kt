/*
 * Lets the user pick an entry from a list when an app widget is configured. It stores the tapped
 * position in shared preferences under a key tied to the widget id, refreshes that widget, and
 * returns the id to the host. Leaving without a choice keeps the cancelled result set at the
 * start.
 */
package com.garmevan.mutongji.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.garmevan.mutongji.R
import preference.PreferenceHelper

class BillTypeConfigureAcitivy : Activity() {
	private var appWidgetId = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setResult(Activity.RESULT_CANCELED)
		setContentView(R.layout.activity_configure)
		title = "快速记账设置"
		// Missing extras fall back to 0, the same value as INVALID_APPWIDGET_ID, so the check
		// below also ends the screen.
		appWidgetId = intent?.extras?.getInt(
			AppWidgetManager.EXTRA_APPWIDGET_ID,
			AppWidgetManager.INVALID_APPWIDGET_ID
		) ?: 0
		if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish()
			return
		}

		val dbHelper = PreferenceHelper.getPreferences(this)
		val listView = findViewById<ListView>(R.id.configure_list)
		listView.adapter = ArrayAdapter(
			this,
			android.R.layout.simple_list_item_1,
			resources.getStringArray(R.array.time_unit)
		)
		listView.setOnItemClickListener { parent, view, position, id ->
			onBillTypeSelected(dbHelper, parent, view, position, id)
		}
	}

	/**
	 * The stored value is the list index, so tapping the third entry saves 2 under
	 * "bill_type_config_" plus the widget id.
	 */
	private fun onBillTypeSelected(
		dbHelper: SharedPreferences,
		parent: AdapterView<*>?,
		view: View?,
		position: Int,
		id: Long
	) {
		// save billtype of this appWidgetId
		dbHelper.edit().putInt("bill_type_config_" + appWidgetId, position).apply()
		// Update widget
		val appWidgetManager = AppWidgetManager.getInstance(this)
		BillTypeWidget.updateAppWidget(this, appWidgetManager, appWidgetId, dbHelper)

		// The configuration result must carry the same widget id that the host passed in.
		val resultValue = Intent().apply {
			putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
		}
		setResult(Activity.RESULT_OK, resultValue)
		finish()
	}

	companion object
}
