/*
 * Runs the configuration screen for an amount home-screen widget, shown as a dimmed window sized
 * like a dialog. onCreate reads the widget id from the launching intent and loads the stored
 * config from the HomeWidgetPlugin shared preferences. It copies the config's date, book id and
 * data type into three selection fields. Each of three sections opens a single-choice list dialog
 * that changes only its field and that section's label; nothing is written until confirm. Confirm
 * saves a copy of the config, redraws the widget and returns RESULT_OK with the id, while cancel
 * or a missing id leaves the RESULT_CANCELED set at the start.
 */
package com.garmevan.mutongji.widget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmevan.mutongji.R
import es.antonborri.home_widget.HomeWidgetPlugin

class AmountConfigureAcitivy : Activity() {
    /// 小组件状态 SharedPreferences key 前缀
    // 保存配置项：时间区间、账本ID、数据类型（收入/支出/收支/结余）
    companion object {
        const val PREF_PREFIX_KEY = "amount_widget_config_"
    }

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the intent extra, and the save, the redraw
     * and the result intent all use this value.
     */
    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Holds the config as loaded, so confirm can copy it and keep any stored fields other than the
     * three selections; it is null only until onCreate assigns it.
     */
    private var currentConfig: AmountWidgetConfig? = null
    /**
     * Must be one of month, week, day, year or all to map to a list row; any other value is
     * treated as row 0 (month) by both the dialog and the label.
     */
    private var selectedDate: String = "month" // 默认月
    private var selectedBookId: Int = 0 // 默认全部账本
    /**
     * Each code equals the row position of its entry in the data type dialog, so a clicked
     * position can be stored as the code directly.
     */
    private var selectedDataType: Int = 3 // 默认结余（0:收支，1:仅收入，2:仅支出，3:结余）

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that finishing by any path other than confirm (cancel button, back, or the
        // missing-id exit below) reports failure to the widget host, which then does not keep the
        // widget.
        setResult(RESULT_CANCELED)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_DIM_BEHIND,
            WindowManager.LayoutParams.FLAG_DIM_BEHIND
        )
        val params = window.attributes
        // The window takes 90% of the screen width, for example 972 px on a 1080 px wide display,
        // and wraps its height.
        val widthPx = (resources.displayMetrics.widthPixels * 0.9).toInt()
        params.width = widthPx
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.gravity = Gravity.CENTER
        params.alpha = 1.0f
        params.dimAmount = 0.5f
        window.attributes = params
        setContentView(R.layout.activity_configure)
        // 1. 获取 appWidgetId
        val extras: Bundle? = intent?.extras
        // A missing extras bundle and a missing key both give INVALID_APPWIDGET_ID.
        appWidgetId = extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Without a valid id there is no slot to save the config under, so the screen closes with
        // the canceled result already set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        // 2. 读取 SharedPreferences
        val prefs = HomeWidgetPlugin.getData(this)
        // Starting from the stored values means reopening the screen shows the widget's current
        // settings rather than the field defaults.
        val config = AmountWidgetConfig.fromSP(prefs, appWidgetId)
        currentConfig = config
        selectedDate = config.date
        selectedBookId = config.bookId
        selectedDataType = config.dataType
        // The setup calls read the selection fields to show their first labels, so they must run
        // after those fields are assigned above; all four receive the same prefs instance.
        setupBookSelectButton(prefs)
        setupTimeSelectButton(prefs)
        setupDataTypeSelectButton(prefs)
        setupActionButtons(prefs)
    }

    private fun setupActionButtons(prefs: SharedPreferences) {
        val confirmBtn = findViewById<TextView>(R.id.confirm_btn)
        val cancelBtn = findViewById<TextView>(R.id.cancel_btn)
        confirmBtn.setOnClickListener {
            // Falls back to a default config if nothing was loaded, then overrides only the three
            // selected fields.
            val baseConfig = currentConfig ?: AmountWidgetConfig()
            val config = baseConfig.copy(
                dataType = selectedDataType,
                bookId = selectedBookId,
                date = selectedDate
            )
            // The config is saved before the widget is redrawn, and the redraw is given the same
            // prefs instance.
            AmountWidgetConfig.saveToSP(prefs, appWidgetId, config)
            val appWidgetManager = AppWidgetManager.getInstance(this)
            AmountWidget.updateAppWidget(this, appWidgetManager, appWidgetId, prefs)
            // The result must carry the widget id along with RESULT_OK for the host to accept the
            // configuration.
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        }
        cancelBtn.setOnClickListener {
            // Only finishes, so the RESULT_CANCELED from onCreate stands and the selections are
            // dropped without saving.
            finish()
        }
    }

    private fun setupBookSelectButton(prefs: SharedPreferences) {
        val bookText = findViewById<TextView>(R.id.selected_book_text)
        val bookSection = findViewById<View>(R.id.book_section)
        // 从Prefs获取账本列表并解析
        val bookListPrefs = HomeWidgetPlugin.getData(this)
        // The book list is a JSON array stored under "book_list"; a missing key parses as the
        // empty array "[]".
        val jsonString = bookListPrefs.getString("book_list", "[]")
        val gson = Gson()
        val typeToken = object : TypeToken<List<Map<String, Any>>>() {}.type
        // Each element becomes a map that is read for "bid" and "name"; Gson turns untyped JSON
        // numbers into Double, which is why bid is always read through Number.
        val bookList: List<Map<String, Any>> = try {
            // fromJson can return null, for example for the literal "null", and that case becomes
            // an empty list.
            gson.fromJson<List<Map<String, Any>>>(jsonString, typeToken) ?: emptyList()
        } catch (e: Exception) {
            Log.e("AmountConfigure", "解析账本列表失败", e); emptyList()
        }
        // With no books the section is hidden, no dialog can be opened, and selectedBookId keeps
        // its stored value, which confirm saves unchanged.
        if (bookList.isEmpty()) {
            bookSection.visibility = View.GONE
            return
        }
        // 显示当前选中的账本
        updateSelectedBookText(bookText, bookList, selectedBookId)
        bookSection.setOnClickListener {
            showBookSelectDialog(bookList, bookText, prefs)
        }
    }

    // 创建数据类型选择按钮的方法
    private fun setupDataTypeSelectButton(prefs: SharedPreferences) {
        val dataTypeSection = findViewById<ViewGroup>(R.id.data_type_section)
        val selectedText = findViewById<TextView>(R.id.selected_data_type_text)
        // 设置初始文本
        updateSelectedDataTypeText(selectedText)
        dataTypeSection.setOnClickListener {
            val dataTypes = arrayOf("收支", "仅收入", "仅支出", "结余")
            // A stored code outside 0..3 pre-selects row 0.
            val selectedIndex = if (selectedDataType in 0..3) selectedDataType else 0
            // 使用ListView + AlertDialog
            val listView = ListView(this)
            listView.choiceMode = ListView.CHOICE_MODE_SINGLE
            listView.divider = null // 移除分割线
            listView.dividerHeight = 0 // 移除分割线
            // 设置点击效果
            try {
                // If the selector drawable cannot be loaded, a flat light grey drawable is used as
                // the press feedback.
                listView.selector = resources.getDrawable(R.drawable.list_item_selector, theme)
            } catch (e: Exception) {
                listView.selector = ColorDrawable(0xfff5f5f5.toInt())
            }
            // 创建适配器
            val dataTypeList = listOf(*dataTypes)
            // getView shows the check icon on the checked row, or on the initial row while the
            // list reports no checked position (-1).
            val adapter1: BaseAdapter = object : ArrayAdapter<String?>(
                this, R.layout.list_item_configure,
                R.id.item_text, dataTypeList
            ) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view1 = super.getView(position, convertView, parent)
                    val iconView = view1.findViewById<ImageView>(R.id.item_check)
                    // 只有真正选中的项目才显示对勾
                    iconView.visibility =
                        if (listView.checkedItemPosition == position || (position == selectedIndex && listView.checkedItemPosition == -1)
                        ) View.VISIBLE else View.GONE
                    return view1
                }
            }
            listView.adapter = adapter1
            // 预先选中项
            listView.setItemChecked(selectedIndex, true)
            // Rebuilds the rows after the initial setItemChecked so the check icon reflects it on
            // first display.
            adapter1.notifyDataSetChanged()
            // 创建对话框
            val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
                .setTitle("选择数据类型")
                .setView(listView)
                .create()
            // 设置对话框宽度
            val window = dialog.window
            val displayMetrics = resources.displayMetrics
            // The dialog is 85% of the screen width, slightly narrower than the 90% host window.
            val width = (displayMetrics.widthPixels * 0.85).toInt()
            window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            window?.setBackgroundDrawableResource(R.drawable.rounded_background)
            // 设置响应点击事件
            listView.onItemClickListener =
                AdapterView.OnItemClickListener { parent: AdapterView<*>, view1: View?, position: Int, id: Long ->
                    // 1. 先设置模型状态
                    listView.setItemChecked(position, true)
                    // 2. 手动更新所有子项UI状态
                    val itemCount = parent.childCount
                    // Updates the icons on the rows already on screen directly, so the check moves
                    // immediately before the dialog closes.
                    for (i in 0 until itemCount) {
                        val itemView = parent.getChildAt(i)
                        val iconView = itemView.findViewById<ImageView>(R.id.item_check)
                        iconView.visibility = if (i == position) View.VISIBLE else View.GONE
                    }
                    // 3. 先更新数据类型
                    val newType = if (position in 0..3) position else 0
                    selectedDataType = newType
                    // 4. 更新显示文本
                    updateSelectedDataTypeText(selectedText)
                    // 5. 最后关闭对话框
                    dialog.dismiss()
                }
            dialog.show()
        }
    }

    // 更新数据类型显示文本
    private fun updateSelectedDataTypeText(textView: TextView) {
        // For example code 2 shows "仅支出"; 0 and any unknown code show "收支".
        val displayText = when (selectedDataType) {
            1 -> "仅收入"
            2 -> "仅支出"
            3 -> "结余"
            else -> "收支" // 0 或无效值都默认为收支
        }
        textView.text = displayText
    }

    private fun setupTimeSelectButton(prefs: SharedPreferences) {
        // Looked up as nullable: if the layout has no such section no listener is attached, but
        // the label is still set.
        val timeSection = findViewById<ViewGroup?>(R.id.time_section)
        val selectedTimeText = findViewById<TextView>(R.id.selected_time_text)
        // The time_unit array is indexed by the month, week, day, year, all order used in the maps
        // and in indexToDate, so its entries must follow that order.
        val timeUnits = resources.getStringArray(R.array.time_unit)
        // 设置初始文本
        updateSelectedTimeText(selectedTimeText, timeUnits, selectedDate)
        timeSection?.setOnClickListener {
            showTimeSelectDialog(timeUnits, selectedTimeText, prefs)
        }
    }

    // 显示账本选择弹窗
    private fun showBookSelectDialog(
        bookList: List<Map<String, Any>>,
        bookText: TextView,
        prefs: SharedPreferences
    ) {
        // 构建账本选项列表
        val bookOptions = ArrayList<String?>()
        // "全部账本" sits at row 0, which shifts every book to its list index plus one.
        bookOptions.add("全部账本")
        for (book in bookList) {
            // A book without a string name appears as an empty row but can still be selected.
            bookOptions.add(book["name"] as? String ?: "")
        }
        // 确定当前选中项索引
        val initialIndex = if (selectedBookId == 0) 0 else {
            // For example, with selectedBookId 7 and the book whose bid is 7.0 at list index 2,
            // the dialog opens on row 3; an id not found in the list opens on row 0.
            val idx = bookList.indexOfFirst { (it["bid"] as? Number)?.toInt() == selectedBookId }
            if (idx >= 0) idx + 1 else 0
        }
        // Keeps the index within the option rows; bookOptions always has at least the "全部账本" row.
        val selectedIndex = initialIndex.coerceIn(0, bookOptions.size - 1)
        // 使用ListView + AlertDialog
        val listView = ListView(this)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.divider = null // 移除分割线
        listView.dividerHeight = 0 // 移除分割线
        // 自定义点击效果
        try {
            listView.selector = resources.getDrawable(R.drawable.list_item_selector, theme)
        } catch (e: Exception) {
            // 使用简单的默认效果
            listView.selector = ColorDrawable(0xfff5f5f5.toInt())
        }
        // 创建适配器
        val adapter1: BaseAdapter = object : ArrayAdapter<String?>(
            this, R.layout.list_item_configure,
            R.id.item_text, bookOptions
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view1 = super.getView(position, convertView, parent)
                val iconView = view1.findViewById<ImageView>(R.id.item_check)
                // 只有真正选中的项目才显示对勾
                iconView.visibility =
                    if (listView.checkedItemPosition == position || (position == selectedIndex && listView.checkedItemPosition == -1)
                    ) View.VISIBLE else View.GONE
                return view1
            }
        }
        listView.adapter = adapter1
        // 预先选中当前状态
        listView.setItemChecked(selectedIndex, true)
        adapter1.notifyDataSetChanged()
        // 创建对话框
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
            .setTitle("选择账本")
            .setView(listView)
            .create()
        // 设置对话框宽度
        val window = dialog.window
        val displayMetrics = resources.displayMetrics
        val width = (displayMetrics.widthPixels * 0.85).toInt()
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(R.drawable.rounded_background)
        // 设置响应点击事件
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>, view1: View?, position: Int, id: Long ->
                // 1. 先设置模型状态
                listView.setItemChecked(position, true)
                // 2. 手动更新所有子项UI状态
                val itemCount = parent.childCount
                for (i in 0 until itemCount) {
                    val itemView = parent.getChildAt(i)
                    val iconView = itemView.findViewById<ImageView>(R.id.item_check)
                    iconView.visibility = if (i == position) View.VISIBLE else View.GONE
                }
                // 3. 先更新数据
                selectedBookId = if (position == 0) 0 else {
                    // position - 1 undoes the row offset of "全部账本"; a book without a numeric bid
                    // stores 0, the same as choosing all books.
                    val book = bookList[position - 1]
                    (book["bid"] as? Number)?.toInt() ?: 0
                }
                // 4. 更新显示文本
                updateSelectedBookText(bookText, bookList, selectedBookId)
                // 5. 最后关闭对话框
                dialog.dismiss()
            }
        dialog.show()
    }

    // 显示时间选择弹窗
    private fun showTimeSelectDialog(
        timeUnits: Array<String>,
        selectedTimeText: TextView,
        prefs: SharedPreferences
    ) {
        // 设置当期选中值
        val dateMap: MutableMap<String?, Int?> = HashMap()
        // This index table must stay in step with indexToDate and updateSelectedTimeText, or the
        // pre-selected row and the saved key will disagree.
        dateMap["month"] = 0
        dateMap["week"] = 1
        dateMap["day"] = 2
        dateMap["year"] = 3
        dateMap["all"] = 4
        // An unknown date key opens the dialog on row 0.
        val initialIndex = dateMap[selectedDate] ?: 0
        // Limits the row to the rows present if the time_unit array has fewer than five entries.
        val selectedIndex = initialIndex.coerceIn(0, timeUnits.size - 1)
        // 使用ListView + AlertDialog
        val listView = ListView(this)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.divider = null // 移除分割线
        listView.dividerHeight = 0 // 移除分割线
        // 设置自定义点击效果
        try {
            listView.selector = resources.getDrawable(R.drawable.list_item_selector, theme)
        } catch (e: Exception) {
            // 使用简单的默认效果
            listView.selector = ColorDrawable(0xfff5f5f5.toInt())
        }
        // 创建适配器
        val timeList = listOf(*timeUnits)
        val adapter1: BaseAdapter = object : ArrayAdapter<String?>(
            this, R.layout.list_item_configure,
            R.id.item_text, timeList
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view1 = super.getView(position, convertView, parent)
                val iconView = view1.findViewById<ImageView>(R.id.item_check)
                // 只有真正选中的项目才显示对勾
                iconView.visibility =
                    if (listView.checkedItemPosition == position || (position == selectedIndex && listView.checkedItemPosition == -1)
                    ) View.VISIBLE else View.GONE
                return view1
            }
        }
        listView.adapter = adapter1
        // 预先选中项
        listView.setItemChecked(selectedIndex, true)
        adapter1.notifyDataSetChanged()
        // 创建对话框
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
            .setTitle("选择时间")
            .setView(listView)
            .create()
        // 设置对话框宽度
        val window = dialog.window
        val displayMetrics = resources.displayMetrics
        val width = (displayMetrics.widthPixels * 0.85).toInt()
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(R.drawable.rounded_background)
        // 设置响应点击事件
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>, view1: View?, position: Int, id: Long ->
                // 1. 先设置模型状态
                listView.setItemChecked(position, true)
                // 2. 手动更新UI状态：遍历所有子项更新选中状态
                val itemCount = parent.childCount
                for (i in 0 until itemCount) {
                    val itemView = parent.getChildAt(i)
                    val iconView = itemView.findViewById<ImageView>(R.id.item_check)
                    iconView.visibility = if (i == position) View.VISIBLE else View.GONE
                }
                // 3. 先更新数据
                selectedDate = indexToDate(position)
                // 4. 更新显示文本
                updateSelectedTimeText(selectedTimeText, timeUnits, selectedDate)
                // 5. 最后关闭对话框
                dialog.dismiss()
            }
        dialog.show()
    }

    /**
     * Maps a time row position to its stored key, for example 3 to "year"; any position other than
     * 1 to 4 gives "month".
     */
    private fun indexToDate(index: Int): String {
        when (index) {
            1 -> return "week"
            2 -> return "day"
            3 -> return "year"
            4 -> return "all"
            else -> return "month"
        }
    }

    // 更新选中的账本文本
    private fun updateSelectedBookText(
        textView: TextView,
        bookList: List<Map<String, Any>>,
        bookId: Int
    ) {
        // Looks the book up by bid; id 0, an id not found in the list, or a book without a string
        // name all show "全部账本".
        val displayText = run {
            if (bookId == 0) "全部账本"
            else bookList.firstOrNull { (it["bid"] as? Number)?.toInt() == bookId }?.get("name") as? String ?: "全部账本"
        }
        textView.text = displayText
    }

    // 更新选中的时间文本
    private fun updateSelectedTimeText(
        textView: TextView,
        timeUnits: Array<String>,
        date: String
    ) {
        val dateMap: MutableMap<String, Int> = HashMap()
        dateMap["month"] = 0
        dateMap["week"] = 1
        dateMap["day"] = 2
        dateMap["year"] = 3
        dateMap["all"] = 4
        // An unknown key shows the label at index 0.
        val index = dateMap[date] ?: 0
        // The bounds check covers a time_unit array shorter than five entries by falling back to
        // its first label.
        val displayText = if (index >= 0 && index < timeUnits.size) {
            timeUnits[index]
        } else {
            timeUnits[0]
        }
        textView.text = displayText
    }
}
