/*
 * Runs the configuration screen for one home-screen widget instance, shown as a dimmed, centered
 * window over the launcher. onCreate reads the widget id from the launching intent and loads that
 * widget's stored config from the preferences that HomeWidgetPlugin.getData returns. It then
 * copies the date, book and data-type values into three fields. Each of the three sections opens a
 * single-choice list dialog that only changes its field and its label text. Nothing is saved until
 * the confirm button, which merges the fields into the config, saves it, redraws the widget
 * through BillTypeWidget and returns RESULT_OK with the id.
 */
package com.garmevan.mutongji.widget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmevan.mutongji.R
import es.antonborri.home_widget.HomeWidgetPlugin

/**
 * Activity that edits one BillTypeWidgetConfig, keyed by appWidgetId, and keeps the user's pending
 * choices in its selected* fields.
 */
class BillTypeConfigureActivity : Activity() {
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the intent extra, and it is the key used for
     * both loading and saving.
     */
    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * The stored config is the base of the copy on confirm, so any config fields besides date,
     * bookId and dataType keep their stored values.
     */
    private var currentConfig: BillTypeWidgetConfig? = null
    /**
     * Holds one of the keys "month", "week", "day", "year" or "all", which the time dialog maps to
     * list positions 0 to 4.
     */
    private var selectedDate="month"
    /**
     * A value of 0 means all books; any other value is meant to match a "bid" entry in the
     * book_list JSON.
     */
    private var selectedBookId=0
    /**
     * Index into the four data-type labels built in setupDataTypeSelectButton, so valid values are
     * 0 to 3.
     */
    private var selectedDataType=0
    private val prefPrefixKey = "bill_type_config_"
    private val bookIdKey="bill_type_book_id_"
    companion object {
        const val PREF_PREFIX_KEY = "bill_type_config_"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that every exit other than confirm reports a cancelled result to the widget
        // host, including the early finish for a bad id and the cancel button.
        setResult(RESULT_CANCELED)

        // 1. 基础窗口配置
        window.setFlags(
            WindowManager.LayoutParams.FLAG_DIM_BEHIND,
            WindowManager.LayoutParams.FLAG_DIM_BEHIND
        )
        val params = this.window.attributes
        val displayMetrics = resources.displayMetrics
        // For example, a 1080 px wide screen gives a 972 px window, and the height follows the
        // layout.
        params.width = (displayMetrics.widthPixels * 0.9).toInt() // 宽度屏幕90%
        params.height = WindowManager.LayoutParams.WRAP_CONTENT // 本身高度
        params.gravity = Gravity.CENTER
        params.alpha = 1.0f
        // Together with FLAG_DIM_BEHIND, this darkens the screen behind the window to half.
        params.dimAmount = 0.5f
        this.window.attributes = params

        // 2. 绑定布局
        setContentView(R.layout.activity_configure)
        val extras = intent?.extras
        // A missing extras bundle and a missing key both end up as INVALID_APPWIDGET_ID.
        appWidgetId = extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )?:AppWidgetManager.INVALID_APPWIDGET_ID
        // Without a valid id no config can be loaded or saved, so the activity closes and leaves
        // the cancelled result in place.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // 3. 初始化SP和默认配置
        val sp = HomeWidgetPlugin.getData(this@BillTypeConfigureActivity)
        currentConfig =BillTypeWidgetConfig.fromSP(sp,appWidgetId)
        // The fields must be filled before the setup calls below, because each setup call draws
        // the current choice from these fields.
        selectedDate = currentConfig!!.date
        selectedBookId = currentConfig!!.bookId
        selectedDataType = currentConfig!!.dataType
        // 4. 绑定视图
        setupBookSelectButton(sp)
        setupDataTypeSelectButton(sp)
        setupTimeSelectButton(sp)

        // Each setup call below attaches its own listeners and keeps only what it needs. The order
        // matters only in that all of them run after the fields are set.
        setupActionButtons(sp)
    }
    private fun setupActionButtons(preferences: SharedPreferences) {
        val confirm = findViewById<TextView>(R.id.confirm_btn)
        val cancel = findViewById<TextView>(R.id.cancel_btn)

        // Builds the config from the three fields at click time, so choices made in the dialogs
        // reach storage only here.
        confirm.setOnClickListener {
            // 保存配置
            val config=(currentConfig?:BillTypeWidgetConfig()).copy(date=selectedDate,
                bookId=selectedBookId,
                dataType=selectedDataType)
            // The config is written before updateAppWidget is handed the same preferences to
            // redraw this widget id.
            BillTypeWidgetConfig.saveToSP(preferences, appWidgetId,config)

            //更新Widget控件
            val appWidgetManager = AppWidgetManager.getInstance(this)
            BillTypeWidget.updateAppWidget(
                this,
                appWidgetManager,
                appWidgetId,
                preferences
            )

            // 返回结果并关闭
            val resultIntent =
                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // RESULT_OK together with the widget id tells the host that configuration finished and
            // the widget can be placed.
            setResult(RESULT_OK, resultIntent)
            finish()


        }

        // Closes without saving, so the host still receives the RESULT_CANCELED set in onCreate.
        cancel.setOnClickListener {
            finish()
        }
    }
    //-----------------------选择账本------------------------------
    private fun setupBookSelectButton(preferences: SharedPreferences) {
        // Reads the book list and shows the current book name. Clicks then open the selection
        // dialog with that parsed list.
        val selectedText = findViewById<TextView>(R.id.selected_book_text)
        val bookSection = findViewById<View>(R.id.book_section)
        // 读取SP里的book_list JSON
        val bookListJson = preferences.getString("book_list", "[]") ?: "[]"

        // Malformed JSON falls back to an empty list through the catch, and a null result from
        // Gson becomes an empty list through the elvis operator. Gson reads JSON numbers inside
        // Map<String, Any> as Double, which is why later code reads bid as Number.
        val bookList: List<Map<String, Any>> = try {
            // 用Gson解析JSON → 对象列表（泛型安全）
            val gson = Gson()
            val type = object :
                TypeToken<List<Map<String, Any>>>() {}.type
            gson.fromJson<List<Map<String, Any>>>(bookListJson, type) ?: emptyList()
        } catch (e: Exception) {
            Log.e("BillTypeConfigure", "解析账本列表失败", e)
            emptyList()
        }

        // With no books, the whole book section is hidden and gets no listener, so selectedBookId
        // keeps its stored value and is saved unchanged on confirm.
        if (bookList.isEmpty()) {
            findViewById<View>(R.id.book_section)?.visibility = View.GONE
            return
        }

        updateSelectedBookText(selectedText, bookList, selectedBookId)

        // 点击展开对话框
        bookSection.setOnClickListener {
            showBookSelectDialog(bookList, selectedText, preferences)
        }
    }

    /**
     * Sets the label to the first book whose bid equals selectedId. Id 0, no matching book, or a
     * name that is not a String all show the all-books label. For example, bid 2.0 parsed by Gson
     * converts to 2 and matches id 2.
     */
    private fun updateSelectedBookText(
        textView: TextView,
        bookList: List<Map<String, Any>>,
        selectedId: Int
    ) {
        val text = if (selectedId == 0) {
            "全部账本"
        } else {
            // 找到对应id的名称
            bookList.firstOrNull { (it["bid"] as? Number)?.toInt() == selectedId }
                ?.get("name") ?.let {it as? String}
                ?: "全部账本"
        }
       textView.text=text
    }

    /**
     * Position 0 in the dialog is the all-books entry, and bookList[i] appears at position i + 1.
     * The chosen book id goes into selectedBookId and the label.
     */
    private fun showBookSelectDialog(
        bookList: List<Map<String, Any>>,
        selectedText: TextView,
        preferences: SharedPreferences
    ) {
        val dialogItemList = mutableListOf<String>()
        dialogItemList.add("全部账本")
        // A book without a String name still gets a row, with empty text, so list positions stay
        // aligned with bookList indexes.
        for (book in bookList) dialogItemList.add(book.get("name").let { it as? String }?:"")

        // For a book id found at index 2, the result is position 3. For an id that is not in the
        // list, indexOfFirst returns -1, and -1 + 1 gives 0, so the all-books row is marked.
        val curPos = if (selectedBookId == 0) 0 else
            bookList.indexOfFirst { (it["bid"] as? Number)?.toInt() == selectedBookId }+1
        // Keeps the marked position inside the list, which always holds at least the all-books
        // row.
        val finalPosition = curPos.coerceIn(0, dialogItemList.size - 1)
        // 创建 ListView
        val listView = ListView(this).apply {
            // Single-choice mode makes checkedItemPosition track exactly one row, and getView
            // reads it to decide which row shows the check icon.
            choiceMode = AbsListView.CHOICE_MODE_SINGLE
            setDivider(null)
            dividerHeight = 0
            // 设置选择器背景
            try {
                // 尝试使用自定义drawable
                selector = this@BillTypeConfigureActivity.resources.getDrawable(
                    R.drawable.list_item_selector,
                    this@BillTypeConfigureActivity.theme
                )
            } catch (e: Exception) {
                // 备选方案
                selector = ColorDrawable(Color.parseColor("#F5F5F5"))
            }
        }
        // 自定义 Adapter
        val adapter = object : ArrayAdapter<String>(
            this,
            R.layout.list_item_configure,
            R.id.item_text,
            dialogItemList
        ) {
            // Rows are recycled, so the icon is set to visible or gone on every bind. A row shows
            // it when it is the checked row, or when it is the initial position and nothing is
            // checked yet.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val checkIcon = view.findViewById<ImageView>(R.id.item_check)
                // 核心逻辑：只有被选中的项（checked=true）才显示√
                // 兼容默认选中（已有默认选中项，但用户还没点击）
                val isSystemChecked = listView.checkedItemPosition == position ||
                        (position == finalPosition&&listView.checkedItemPosition==-1)
                checkIcon.visibility = if (isSystemChecked) View.VISIBLE else View.GONE
                return view
            }
        }

        // 绑定 Adapter
        listView.adapter = adapter

        // 设置默认高亮（选中当前选中的账本）
        listView.setItemChecked(finalPosition, true) // 关键：设置系统选中，触发高亮
        adapter.notifyDataSetChanged() // 通知更新，确保√显示

        // ============ 构建对话框 ============
        val dialog = AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog)
            .setTitle("选择账本")
            .setView(listView)
            .create()

        // The dialog is sized to 85% of the screen width. The size is set after create() because
        // the builder gives no way to set the window size.
        if(dialog!=null&&dialog.window!=null){
            dialog.window!!.setLayout(
                (resources.displayMetrics.widthPixels*0.85).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            dialog.window!!.setBackgroundDrawableResource(R.drawable.rounded_background)
        }

        // 点击事件：设置选中并更新UI
        listView.setOnItemClickListener { parent, _view, position, _id ->
            // 核心：设置系统选中状态（ListView自动处理高亮）
            listView.setItemChecked(position, true)

            // 手动刷新所有列表项，确保√状态正确
            for (i in 0 until parent.childCount) {
                // Sets the icons on the rows already drawn right away, instead of waiting for the
                // adapter to bind them again.
                val child = parent.getChildAt(i)
                val childCheckIcon = child.findViewById<ImageView>(R.id.item_check)
                // 只有当前位置显示√，其他隐藏
                childCheckIcon.visibility = if (i == position) View.VISIBLE else View.GONE
            }

            // 更新选中ID
            val newBookId = if (position == 0) 0 else {
                // 注意：position是列表位置（0=全部，1=账本1...），需减1匹配bookList
                val bookIndex = position - 1
                (bookList[bookIndex]["bid"] as? Number)?.toInt() ?: 0
            }
            // Position 0 gives 0. Position 3 gives the bid of bookList[2], and an entry without a
            // numeric bid also falls back to 0, which means all books.
            selectedBookId = newBookId

            // 更新选择框文字
            updateSelectedBookText(selectedText, bookList, newBookId)

            // The choice is held only in selectedBookId until the confirm button saves it.
            dialog.dismiss()
        }
        dialog!!.show()

    }

    //-----------------------选择数据类型------------------------------
    private fun setupDataTypeSelectButton(preferences: SharedPreferences) {
        // Follows the same pattern as the book section, but with a fixed list, so this section is
        // never hidden.
        val selectedDataTypeSection=this.findViewById<ViewGroup>(R.id.data_type_section)
        val selectedDataTypeText=this.findViewById<TextView>(R.id.selected_data_type_text)
        // The array index is the value stored as dataType: 0 for the first label through 3 for the
        // last.
        val dialogItemList=arrayOf("收支","仅收入","仅支出","结余")

        updateSelectedDataTypeText(selectedDataTypeText,dialogItemList,selectedDataType)

        selectedDataTypeSection?.setOnClickListener {
            showDataTypeSelectDialog(dialogItemList,selectedDataTypeText,preferences)
        }

    }
    private fun updateSelectedDataTypeText(
        textView: TextView,
        option:Array<String>,
        selectedType: Int)
    {
        // A stored value outside 0 to 3 only changes the label shown, not the field. For example,
        // 7 shows the last label and -1 shows the first.
        val renewedText=option[selectedType.coerceIn(0,option.size-1)]
        textView.text=renewedText
    }
    private fun showDataTypeSelectDialog(
        dialogItemList: Array<String>,
        selectedDataTypeText: TextView,
        preferences: SharedPreferences
    ) {
        // Clamps the stored value so that the initial checked row always exists.
        val finalPosition=selectedDataType.coerceIn(0,dialogItemList.size - 1)

        // 创建 ListView
        val listView = ListView(this).apply {
            choiceMode = AbsListView.CHOICE_MODE_SINGLE
            setDivider(null)
            dividerHeight = 0
            // 设置选择器背景
            try {
                // 尝试使用自定义drawable
                selector = this@BillTypeConfigureActivity.resources.getDrawable(
                    R.drawable.list_item_selector,
                    this@BillTypeConfigureActivity.theme
                )
            } catch (e: Exception) {
                // 备选方案
                selector = ColorDrawable(Color.parseColor("#F5F5F5"))
            }
        }
        // 自定义 Adapter
        val adapter = object : ArrayAdapter<String>(
            this,
            R.layout.list_item_configure,
            R.id.item_text,
            dialogItemList.asList()
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)

                val checkIcon = view.findViewById<ImageView>(R.id.item_check)
                // 核心逻辑：只有被选中的项（checked=true）才显示√
                // 兼容默认选中（已有默认选中项，但用户还没点击）
                val isSystemChecked = listView.checkedItemPosition == position ||
                        (position == finalPosition&&listView.checkedItemPosition==-1)
                checkIcon.visibility = if (isSystemChecked) View.VISIBLE else View.GONE
                return view
            }
        }

        // 绑定 Adapter
        listView.adapter = adapter
        // Checks the clamped row before showing, and the adapter refresh then shows its icon.
        listView.setItemChecked(finalPosition, true) // 关键：设置系统选中，触发高亮
        adapter.notifyDataSetChanged() // 通知更新，确保√显示

        // ============ 构建对话框 ============
        val dialog = AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog)
            .setTitle("选择数据类型")
            .setView(listView)
            .create()

        if(dialog!=null&&dialog.window!=null){
            dialog.window!!.setLayout(
                (resources.displayMetrics.widthPixels*0.85).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            dialog.window!!.setBackgroundDrawableResource(R.drawable.rounded_background)
        }

        // 点击事件：设置选中并更新UI
        listView.setOnItemClickListener { parent, _view, position, _id ->
            // 核心：设置系统选中状态（ListView自动处理高亮）
            listView.setItemChecked(position, true)

            // 手动刷新所有列表项，确保√状态正确
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val childCheckIcon = child.findViewById<ImageView>(R.id.item_check)
                // 只有当前位置显示√，其他隐藏
                childCheckIcon.visibility = if (i == position) View.VISIBLE else View.GONE
            }

            // 更新数据类型
            selectedDataType=position.coerceIn(0,3)

            // 更新选择框文字
            updateSelectedDataTypeText(selectedDataTypeText, dialogItemList,selectedDataType)

            dialog.dismiss()
        }
        // The dialog already exists at this point, and showing it is the last step after all
        // listeners are attached.
        dialog!!.show()
    }
    // -----------------------选择时间------------------------------
    private fun setupTimeSelectButton(preferences: SharedPreferences) {
        val selectedTimeSection = this.findViewById<ViewGroup>(R.id.time_section)
        val selectedTimeText = this.findViewById<TextView>(R.id.selected_time_text)
        // The order of the time_unit string array is expected to follow the mapping month, week,
        // day, year, all used below.
        val dialogItemList = this.resources.getStringArray(R.array.time_unit)


        updateSelectedTimeText(selectedTimeText, dialogItemList, selectedDate)

        selectedTimeSection?.setOnClickListener {
            showTimeSelectDialog(dialogItemList, selectedTimeText, preferences)
        }
    }

    /**
     * 更新选中的时间文本
     */
    private fun updateSelectedTimeText(
        textView: TextView,
        options: Array<String>,
        selectedDate: String
    ) {
        // Converts the stored key to a position in options. An unknown key gives 0.
        val selectedMap = mapOf(
            "month" to 0,
            "week" to 1,
            "day" to 2,
            "year" to 3,
            "all" to 4
        )
        val selectedIndex = selectedMap[selectedDate] ?: 0
        // If the resource array is shorter than the mapped index, for example 4 for "all" with
        // only three entries, the first option is shown instead.
        val renewedText = if (selectedIndex in options.indices) {
            options[selectedIndex]
        } else {
            options[0]
        }
        textView.text = renewedText
    }

    /**
     * 显示时间选择对话框
     */
    private fun showTimeSelectDialog(
        dialogItemList: Array<String>,
        selectedTimeText: TextView,
        preferences: SharedPreferences
    ) {
        // 获取当前选中的索引
        val currentIndex = mapOf(
            "month" to 0,
            "week" to 1,
            "day" to 2,
            "year" to 3,
            "all" to 4
        )[selectedDate] ?: 0

        // Clamps the mapped index to the array length. For example, "all" maps to 4, which becomes
        // 2 if only three time labels exist.
        val finalPosition = currentIndex.coerceIn(0, dialogItemList.size - 1)

        // 创建 ListView
        val listView = ListView(this).apply {
            choiceMode = AbsListView.CHOICE_MODE_SINGLE
            setDivider(null)
            dividerHeight = 0

            // 设置选择器背景
            try {
                selector = this@BillTypeConfigureActivity.resources.getDrawable(
                    R.drawable.list_item_selector,
                    this@BillTypeConfigureActivity.theme
                )
            } catch (e: Exception) {
                selector = ColorDrawable(Color.parseColor("#F5F5F5"))
            }
        }

        // 自定义 Adapter
        val adapter = object : ArrayAdapter<String>(
            this,
            R.layout.list_item_configure,
            R.id.item_text,
            dialogItemList.asList()
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)

                val checkIcon = view.findViewById<ImageView>(R.id.item_check)
                val isSystemChecked = listView.checkedItemPosition == position ||
                        (position == finalPosition && listView.checkedItemPosition == -1)

                checkIcon.visibility = if (isSystemChecked) View.VISIBLE else View.GONE

                return view
            }
        }

        // 绑定 Adapter
        listView.adapter = adapter
        listView.setItemChecked(finalPosition, true)
        adapter.notifyDataSetChanged()

        // 构建对话框
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
            .setTitle("选择时间")
            .setView(listView)
            .create()
        // Unlike the other two dialogs, this one applies the same sizing through safe calls on the
        // window.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.85).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawableResource(R.drawable.rounded_background)

        // 点击事件
        listView.setOnItemClickListener { parent, _, position, _ ->
            listView.setItemChecked(position, true)

            // 刷新列表项
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val childCheckIcon = child.findViewById<ImageView>(R.id.item_check)
                childCheckIcon.visibility = if (i == position) View.VISIBLE else View.GONE
            }

            // 更新时间类型
            selectedDate = indexToDate(position)
            // 更新显示文本
            updateSelectedTimeText(selectedTimeText, dialogItemList, selectedDate)

            dialog.dismiss()
        }

        // Selection here stores the date key, not the index, by converting back through
        // indexToDate.
        dialog.show()
    }

    /**
     * 索引转换为时间字符串
     */
    private fun indexToDate(index: Int): String {
        // The inverse of the key-to-index map used above. For example, 3 returns "year", and any
        // index outside 0 to 4 falls back to "month".
        return when (index) {
            0 -> "month"
            1 -> "week"
            2 -> "day"
            3 -> "year"
            4 -> "all"
            else -> "month"
        }
    }



}
