/*
 * Configures one home-screen widget instance. It reads the widget id from the launching intent and
 * loads that widget's stored config from the preferences returned by HomeWidgetPlugin. It then
 * shows three rows (book, time range, data type), and each row opens a single-choice list dialog.
 * Picks in those dialogs only change selectedBookId, selectedDate or selectedDataType and the
 * row's label; nothing is written until confirm. Confirm copies the loaded config with those three
 * fields, stores it as JSON under PREF_PREFIX_KEY plus the widget id, refreshes the widget and
 * returns RESULT_OK, while every other exit keeps the RESULT_CANCELED set at the start.
 */
package com.garmevan.mutongji.widget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmevan.mutongji.R
import es.antonborri.home_widget.HomeWidgetPlugin

class SingleAmountConfigureAcitivy : Activity() {
    /**
     * Widget being configured; it stays INVALID when the intent carries no id, and onCreate then
     * finishes without showing any choices.
     */
    var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Time range key, one of month, week, day, year or all as produced by indexToDate; any other
     * stored value is shown and preselected as index 0.
     */
    private var selectedDate: String = "month"  // 默认选中month
    /**
     * 0 means all books; any other value is matched against the numeric "bid" entry of the maps in
     * book_list.
     */
    private var selectedBookId: Int = 0
    /**
     * 0 is income and expense, 1 income only, 2 expense only, 3 balance, matching both the dialog
     * order and the label text.
     */
    private var selectedDataType: Int = 0
    /**
     * Kept so that confirm can copy it and every field other than the three selections keeps its
     * stored value.
     */
    private var currentConfig: SingleAmountWidgetConfig? = null

    companion object {
        /**
         * Joined with the widget id, so widget 42 is stored under single_amount_widget_config_42
         * and each instance has its own entry.
         */
        const val PREF_PREFIX_KEY = "single_amount_widget_config_"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置默认结果为取消
        setResult(RESULT_CANCELED)

        // 设置窗口背景变暗
        window.setFlags(
            WindowManager.LayoutParams.FLAG_DIM_BEHIND,
            WindowManager.LayoutParams.FLAG_DIM_BEHIND
        )

        // Sizes the window as a centered dialog at 90% of screen width, so a 1080 px wide screen
        // gives 972 px, with height wrapping the content and half dimming behind.
        val params = window.attributes
        val displayMetrics = resources.displayMetrics
        params.width = (displayMetrics.widthPixels * 0.90).toInt()
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.gravity = Gravity.CENTER
        params.alpha = 1.0f
        params.dimAmount = 0.5f
        window.attributes = params

        setContentView(R.layout.activity_configure)

        // A missing extras bundle and a missing key both end up as INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Seeds the three selections from the stored config so every dialog opens on the current
        // values.
        val sp = HomeWidgetPlugin.getData(this)
        val config = SingleAmountWidgetConfig.fromSP(sp, appWidgetId)
        currentConfig = config
        selectedDate = config.date
        selectedBookId = config.bookId
        selectedDataType = config.dataType

        // Each setup call fills its row label and attaches a click listener; the dialogs change
        // only fields and labels, never the preferences.
        setupBookSelectButton(sp)
        setupTimeSelectButton(sp)
        setupDataTypeSelectButton(sp)
        setupActionButtons(sp)
    }

    private fun setupBookSelectButton(sp: SharedPreferences) {
        val bookSection = findViewById<ViewGroup>(R.id.book_section)
        val selectedBookText = findViewById<TextView>(R.id.selected_book_text)
        // book_list is expected to be a JSON array of objects; a parse failure or null result
        // gives an empty list.
        val bookListJson = HomeWidgetPlugin.getData(this).getString("book_list", "[]")
        val gson = Gson()
        val type = object : TypeToken<List<Map<String, Any>>>() {}.type
        val bookList: List<Map<String, Any>> = try {
            gson.fromJson(bookListJson, type)
                ?: emptyList()
        } catch (e: Exception) {
            Log.e("SingleAmountConfigure", "解析账本列表失败", e)
            emptyList()
        }
        // With no books the row is hidden, so selectedBookId keeps whatever the loaded config
        // held.
        if (bookList.isEmpty()) {
            bookSection.visibility = android.view.View.GONE
            return
        }
        updateSelectedBookText(selectedBookText, bookList, selectedBookId)

        bookSection.setOnClickListener {
            showBookSelectDialog(bookList, selectedBookText, sp)
        }
    }
    private fun setupDataTypeSelectButton(sp: SharedPreferences) {
        val dataTypeSection = findViewById<ViewGroup>(R.id.data_type_section)
        val selectedDataTypeText = findViewById<TextView>(R.id.selected_data_type_text)
        // 直接用0/1/2/3
        updateSelectedDataTypeText(selectedDataTypeText)
        dataTypeSection.setOnClickListener {
            val dataTypes = arrayOf("收支", "仅收入", "仅支出", "结余")
            // Any stored value outside 1..3 opens with the first entry checked.
            val selectedIndex = when(selectedDataType){ 1->1; 2->2; 3->3; else->0 }
            val dataTypeListView = ListView(this)
            dataTypeListView.choiceMode = ListView.CHOICE_MODE_SINGLE
            dataTypeListView.divider = null
            dataTypeListView.dividerHeight = 0
            try {
                val selector = resources.getDrawable(R.drawable.list_item_selector, theme)
                dataTypeListView.selector = selector
            } catch (e: Exception) {
                dataTypeListView.selector = android.graphics.drawable.ColorDrawable(0xFFF5F5F5.toInt())
            }
            val adapter = object : ArrayAdapter<String>(this, R.layout.list_item_configure, R.id.item_text, dataTypes.asList()) {
                override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
                    val view = super.getView(position, convertView, parent)
                    val checkView = view.findViewById<android.widget.ImageView>(R.id.item_check)
                    // Shows the check icon on the list's checked row, or on selectedIndex while
                    // nothing is checked yet (checkedItemPosition is -1).
                    checkView.visibility = if (dataTypeListView.checkedItemPosition == position || (position == selectedIndex && dataTypeListView.checkedItemPosition == -1)) android.view.View.VISIBLE else android.view.View.GONE
                    return view
                }
            }
            dataTypeListView.adapter = adapter
            // Checking first and then notifying makes the adapter rebind rows so the icon appears
            // on the preselected entry.
            dataTypeListView.setItemChecked(selectedIndex, true)  // 在设置选中状态后通知适配器更新
            adapter.notifyDataSetChanged()
            val alertDialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
                .setTitle("选择数据类型")
                .setView(dataTypeListView)
                .create()
            // The dialog is 85% of screen width, slightly narrower than the 90% activity window
            // behind it.
            alertDialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            alertDialog.window?.setBackgroundDrawableResource(R.drawable.rounded_background)
            dataTypeListView.setOnItemClickListener { parent, view, position, id ->
                dataTypeListView.setItemChecked(position, true)
                val listView = parent as ListView
                // Updates the icons on rows already laid out, since the dialog closes right after
                // and no rebind would happen before that.
                for (i in 0 until listView.childCount) {
                    val item = listView.getChildAt(i)
                    val checkView = item.findViewById<android.widget.ImageView>(R.id.item_check)
                    checkView.visibility = if (i == position) android.view.View.VISIBLE else android.view.View.GONE
                }
                // Positions map straight to data type codes; only positions 0 to 3 exist in the
                // list.
                selectedDataType = when(position){0->0;1->1;2->2;3->3;else->0}
                updateSelectedDataTypeText(selectedDataTypeText)
                alertDialog.dismiss()
            }
            alertDialog.show()
        }
    }
    /**
     * Unknown codes get the income-and-expense label, the same default the dialog uses.
     */
    private fun updateSelectedDataTypeText(selectedDataTypeText: TextView) {
        selectedDataTypeText.text = when(selectedDataType) {
            1->"仅收入"
            2->"仅支出"
            3->"结余"
            else->"收支"
        }
    }

    private fun setupTimeSelectButton(sp: SharedPreferences) {
        val timeSection = findViewById<ViewGroup>(R.id.time_section)
        val selectedTimeText = findViewById<TextView>(R.id.selected_time_text)

        // Labels come from the time_unit string array; its order must match month, week, day,
        // year, all as used by showTimeSelectDialog, updateSelectedTimeText and indexToDate.
        val timeTypes = resources.getStringArray(R.array.time_unit)
        updateSelectedTimeText(selectedTimeText, timeTypes, selectedDate)

        timeSection?.setOnClickListener {
            showTimeSelectDialog(timeTypes, selectedTimeText, sp)
        }
    }

    private fun showBookSelectDialog(bookList: List<Map<String, Any>>, selectedBookText: TextView, sp: SharedPreferences) {
        val bookNames = ArrayList<String>()
        // Position 0 is the all-books entry, so the book at list index k sits at dialog position k
        // + 1.
        bookNames.add("全部账本") // 默认选项

        // 添加所有账本名称
        for (book in bookList) {
            // A book without a string name still takes a row, with an empty label, so positions
            // stay aligned with bookList.
            val bookName = (book["name"] as? String).orEmpty()
            bookNames.add(bookName)
        }

        // 查找当前选中的账本索引
        val selectedIndex = when {
            selectedBookId == 0 -> 0 // 全部账本
            else -> bookList.indexOfFirst { (it["bid"] as? Number)?.toInt() == selectedBookId }.let { if (it == -1) 0 else it + 1 }
        }.coerceIn(0, bookNames.size - 1)

        val bookListView = ListView(this)
        bookListView.choiceMode = ListView.CHOICE_MODE_SINGLE
        bookListView.divider = null
        bookListView.dividerHeight = 0

        // 设置选择器背景
        try {
            val selector = resources.getDrawable(R.drawable.list_item_selector, theme)
            bookListView.selector = selector
        } catch (e: Exception) {
            bookListView.selector = android.graphics.drawable.ColorDrawable(0xFFF5F5F5.toInt())
        }

        val adapter = object : ArrayAdapter<String>(this, R.layout.list_item_configure, R.id.item_text, bookNames) {
            override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
                val view = super.getView(position, convertView, parent)
                val checkView = view.findViewById<android.widget.ImageView>(R.id.item_check)
                checkView.visibility = if (bookListView.checkedItemPosition == position || (position == selectedIndex && bookListView.checkedItemPosition == -1)) {
                    android.view.View.VISIBLE
                } else {
                    android.view.View.GONE
                }
                return view
            }
        }
        bookListView.adapter = adapter
        bookListView.setItemChecked(selectedIndex, true)
        adapter.notifyDataSetChanged()

        val alertDialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
            .setTitle("选择账本")
            .setView(bookListView)
            .create()
        alertDialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.rounded_background)

        bookListView.setOnItemClickListener { parent, view, position, id ->
            bookListView.setItemChecked(position, true)
            val listView = parent as ListView
            for (i in 0 until listView.childCount) {
                val item = listView.getChildAt(i)
                val checkView = item.findViewById<android.widget.ImageView>(R.id.item_check)
                checkView.visibility = if (i == position) {
                    android.view.View.VISIBLE
                } else {
                    android.view.View.GONE
                }
            }
            // 更新选中的账本ID
            selectedBookId = when (position) {
                // Subtracting 1 undoes the all-books offset; a missing or non-numeric bid gives 0,
                // which then means all books.
                0 -> 0 // 全部账本
                else -> (bookList[position - 1]["bid"] as? Number)?.toInt() ?: 0
            }
            updateSelectedBookText(selectedBookText, bookList, selectedBookId)
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

    private fun showTimeSelectDialog(timeTypes: Array<String>, selectedTimeText: TextView, sp: SharedPreferences) {
        // Unrecognized keys select month, and coerceIn keeps the index inside a shorter time_unit
        // array.
        val selectedIndex = when (selectedDate) {
            "month" -> 0
            "week" -> 1
            "day" -> 2
            "year" -> 3
            "all" -> 4
            else -> 0
        }.coerceIn(0, timeTypes.size - 1)

        val timeListView = ListView(this)
        timeListView.choiceMode = ListView.CHOICE_MODE_SINGLE
        timeListView.divider = null
        timeListView.dividerHeight = 0

        // 设置选择器背景
        try {
            val selector = resources.getDrawable(R.drawable.list_item_selector, theme)
            timeListView.selector = selector
        } catch (e: Exception) {
            timeListView.selector = android.graphics.drawable.ColorDrawable(0xFFF5F5F5.toInt())
        }

        val adapter = object : ArrayAdapter<String>(this, R.layout.list_item_configure, R.id.item_text, timeTypes.asList()) {
            override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
                val view = super.getView(position, convertView, parent)
                val checkView = view.findViewById<android.widget.ImageView>(R.id.item_check)
                checkView.visibility = if (timeListView.checkedItemPosition == position || (position == selectedIndex && timeListView.checkedItemPosition == -1)) {
                    android.view.View.VISIBLE
                } else {
                    android.view.View.GONE
                }
                return view
            }
        }
        timeListView.adapter = adapter
        timeListView.setItemChecked(selectedIndex, true)
        adapter.notifyDataSetChanged()

        val alertDialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
            .setTitle("选择时间")
            .setView(timeListView)
            .create()
        alertDialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.rounded_background)

        timeListView.setOnItemClickListener { parent, view, position, id ->
            timeListView.setItemChecked(position, true)
            val listView = parent as ListView
            for (i in 0 until listView.childCount) {
                val item = listView.getChildAt(i)
                val checkView = item.findViewById<android.widget.ImageView>(R.id.item_check)
                checkView.visibility = if (i == position) {
                    android.view.View.VISIBLE
                } else {
                    android.view.View.GONE
                }
            }
            // 保存但不写prefs
            selectedDate = indexToDate(position)
            updateSelectedTimeText(selectedTimeText, timeTypes, selectedDate)
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

    private fun updateSelectedBookText(selectedBookText: TextView, bookList: List<Map<String, Any>>, bookId: Int) {
        // A book id not found in the list, or found without a string name, shows the all-books
        // label while selectedBookId still holds that id.
        val bookName = if (bookId == 0) {
            "全部账本"
        } else {
            bookList.find { (it["bid"] as? Number)?.toInt() == bookId }?.let {
                it["name"] as? String
            } ?: "全部账本"
        }
        selectedBookText.text = bookName
    }

    private fun updateSelectedTimeText(selectedTimeText: TextView, timeTypes: Array<String>, date: String) {
        val timeIndex = when (date) {
            "month" -> 0
            "week" -> 1
            "day" -> 2
            "year" -> 3
            "all" -> 4
            else -> 0
        }
        // Falls back to the first label when the array is shorter than five; an empty time_unit
        // array would throw here.
        selectedTimeText.text = if (timeIndex >= 0 && timeIndex < timeTypes.size) timeTypes[timeIndex] else timeTypes[0]
    }

    private fun setupActionButtons(sp: SharedPreferences) {
        findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            // 修改并保存配置
            val newConfig = (currentConfig ?: SingleAmountWidgetConfig()).copy(
                dataType = selectedDataType,
                bookId = selectedBookId,
                date = selectedDate
                // 其它字段保持原样
            )
            val configStr = Gson().toJson(newConfig)
            // apply updates the in-memory preferences at once and writes to disk later, so reads
            // through the same sp just below already see the new JSON.
            sp.edit().putString(PREF_PREFIX_KEY + appWidgetId, configStr).apply()
            val appWidgetManager = AppWidgetManager.getInstance(this@SingleAmountConfigureAcitivy)

            // 更新widget显示
            SingleAmountWidget.updateAppWidget(this@SingleAmountConfigureAcitivy, appWidgetManager, appWidgetId, sp)

            // The result intent carries the widget id back, as the AppWidget configuration
            // contract expects alongside RESULT_OK.
            val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        }

        findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            // Finishing here keeps the RESULT_CANCELED set in onCreate, and no selection is
            // stored.
            finish()
        }
    }

    /**
     * Inverse of the key-to-index tables above; any out-of-range index becomes month.
     */
    private fun indexToDate(index: Int): String = when(index){
        0->"month"
        1->"week"
        2->"day"
        3->"year"
        4->"all"
        else->"month"
    }
}
