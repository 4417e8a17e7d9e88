/*
 * Renders a home-screen calendar widget that shows one accounting period as a grid of days. Each
 * day can carry income, payout or balance amounts and an optional tint, and a header holds the
 * book name, weekday labels and a period summary. All three framework callbacks lead into
 * updateAppWidget. It reads per-widget settings and shared JSON from the preferences, computes the
 * period range from the month-start setting, and derives text and cell scaling from the widget's
 * reported size. It then fills a single RemoteViews and pushes it once at the end, using private
 * helpers for date-only Calendar arithmetic, row/column view-id tables and per-day JSON parsing.
 */
package com.garmevan.mutongji.widget

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmevan.mutongji.R

import es.antonborri.home_widget.HomeWidgetPlugin

import org.json.JSONObject

import java.util.Calendar
import java.util.Locale

/**
 * 独立的月度日历组件
 */
class CalendarWidget : AppWidgetProvider() {

    /**
     * The companion keeps no state between calls. Each render re-reads the preferences and builds
     * a fresh RemoteViews for the given widget id.
     */
    companion object {
        /** 日历某一天的数据 */
        data class DayData(
            val income: Double,
            val payout: Double,
            val balance: Double,
            /** 颜色值，ARGB格式，支持0-255透明度，null表示无背景色 */
            val backgroundColor: Long?
        )

        /**
         * 更新单个 Widget 实例
         */
        @SuppressLint("RemoteViewLayout")
        fun updateAppWidget(
                context: Context,
                appWidgetManager: AppWidgetManager,
                appWidgetId: Int,
                widgetData: SharedPreferences
        ) {
            // 使用日历布局
            val views = RemoteViews(context.packageName, R.layout.j)
            /**
             * The options lookup is guarded, so a failure leaves the bundle null. Both dimensions
             * then fall back to 0, which the code below treats as an unknown size and maps to a
             * scale of 1.
             */
            var appWidgetOptions: Bundle? = null
            try {
                appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId)
            } catch (e: Exception) {}
            val minWidthDp = appWidgetOptions?.getInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
            val minHeightDp = appWidgetOptions?.getInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0
            /**
             * Scaling is measured against a 250 x 250 dp reference; for example, a widget
             * reporting 200 dp wide gives scaleX 0.8.
             */
            val baseWidthDp = 250f
            val baseHeightDp = 250f
            val scaleX = if (minWidthDp > 0) (minWidthDp.toFloat() / baseWidthDp) else 1f
            val scaleY = if (minHeightDp > 0) (minHeightDp.toFloat() / baseHeightDp) else 1f
            /**
             * Text grows, rather than shrinks, as the widget gets smaller than the reference. The
             * smaller axis scale s (or scaleX alone when the height is unknown) adds 35% of its
             * shortfall, capped at 1.08. With 220 x 250 dp, s = 0.88 and textScale = 1 + 0.12 *
             * 0.35 = 1.042. With 200 x 180 dp, s = 0.72 gives 1.098, clamped to 1.08. Widgets at
             * or above the reference keep 1.
             */
            val textScale = kotlin.run {
                val s = if (minWidthDp > 0 && minHeightDp > 0) minOf(scaleX, scaleY) else scaleX
                if (s < 1f) (1f + (1f - s) * 0.35f).coerceAtMost(1.08f) else 1f
            }
            /**
             * Every header and grid text size goes through this helper, so all labels follow the
             * same textScale.
             */
            fun scaledSp(base: Float): Float = base * textScale
            /**
             * The root view F4 gets the shared padding and a widget-wide click intent; day borders
             * receive their own date-specific intents further down.
             */
            Utils.applyWidgetRootPadding(context, views, R.id.F4)
            val pendingIntent = Utils.getPendingIntent(context, widgetData)
            views.setOnClickPendingIntent(R.id.F4, pendingIntent)

            // 读取配置
            val config = CalendarWidgetConfig.fromSP(widgetData, appWidgetId)
            /**
             * Stored colors are Longs, and toInt keeps the low 32 bits, which is the ARGB int the
             * Android color calls expect.
             */
            val bgColor = config.backgroundColor?.toInt()
            val rawImagePath = config.backgroundImagePath

            // 检测夜间模式
            val isNightMode = Utils.isNightMode(context)

            // 应用背景颜色与背景图片
            Utils.applyWidgetBackground(
                context,
                views,
                appWidgetId,
                bgColor,
                rawImagePath,
                R.id.z4
            )

            // 获取当前日期
            val today = Calendar.getInstance()

            // 获取时间维度设置、热力图开关、周起始日和月起始日
            val dateType = config.dateType
            val isHotmapMode = config.hotmapEnabled
            /**
             * Week start is clamped to 1..7, where 1 makes the first column Monday (label index 0)
             * and 7 makes it Sunday. Both the label rotation and the blank-cell offset below
             * depend on this range.
             */
            val weekStart1to7 = config.weekStartDay.coerceIn(1, 7)
            /**
             * monthStart is passed unchanged to monthRangeOfDate, which reads its two low digits
             * and whether it exceeds 100.
             */
            val monthStart = config.monthStartDay

            // 获取颜色设置
            val incomeColor = config.incomeColor
            /**
             * Income and payout fall back to a fixed green and red when no color is configured.
             */
            val incomeColorInt = incomeColor?.toInt() ?: Color.parseColor("#00AA00")
            val payoutColor = config.payoutColor
            val payoutColorInt = payoutColor?.toInt() ?: Color.parseColor("#FF4444")

            // 获取当前显示的账本名称
            val bookName = config.bookName

            // 计算当前所在的月范围（应用 monthStart 设置）
            val ranges = monthRangeOfDate(today, monthStart)
            /**
             * startDate and endDate are date-only Calendars with the time cleared, and they bound
             * the grid: only days inside [startDate, endDate] get content.
             */
            val startDate = ranges.first
            val endDate = ranges.second
            
            // 获取日历数据
            val calendarDataRaw = getCalendarWidgetData(widgetData)


            // 获取文字颜色
            val textColorOverride = config.textColor?.toInt()
            // 自动模式下的默认颜色
            val defaultMainTextColor = if (isNightMode) Color.parseColor("#FFFFFF") else Color.parseColor("#000000")
            /**
             * In automatic mode the sub text matches the main text, while weekday labels use the
             * same base color at alpha 0x80.
             */
            val defaultSubTextColor = if (isNightMode) Color.parseColor("#FFFFFF") else Color.parseColor("#000000")
            val defaultWeekTextColor = if (isNightMode) Color.parseColor("#80FFFFFF") else Color.parseColor("#80000000")
            
            // 最终决策文字颜色
            val mainTextColor = textColorOverride ?: defaultMainTextColor
            /**
             * A custom text color replaces every text role at once, including the income and
             * payout amounts further down.
             */
            val subTextColor = textColorOverride ?: defaultSubTextColor
            val weekTextColor = textColorOverride ?: defaultWeekTextColor
            /**
             * hotmapTextColor is non-null only when a custom text color is set, or when the
             * heat-map switch is on and the display mode is not 0. In mode 0 with the switch on
             * and no custom color it stays null, so amounts keep their income/payout colors. Every
             * per-day amount uses hotmapTextColor ?: its own mode color.
             */
            val hotmapTextColor = if (textColorOverride != null) {
                textColorOverride
            } else if (isHotmapMode && dateType != 0) {
                if (isNightMode) Color.parseColor("#CCCCCC") else Color.parseColor("#333333")
            } else {
                null
            }
            val incomeTextColor = textColorOverride ?: incomeColorInt
            val payoutTextColor = textColorOverride ?: payoutColorInt

            // 装饰文字颜色
            val decorativeTextColor = if (textColorOverride != null) {
                // 自定义主题：使用主文字颜色，透明度设为 0x1A (约 10%)
                (mainTextColor and 0x00FFFFFF) or 0x1A000000
            } else {
                // 系统主题：使用预设的亮/暗模式对应低透明度颜色
                if (isNightMode) Color.parseColor("#0CFFFFFF") else Color.parseColor("#08000000")
            }

            // 设置星期标题容器背景和透明度
            try {
                // The weekday strip background is an ImageView tinted with decorativeTextColor.
                // With a custom text color, that is the main color's RGB with alpha forced to 0x1A
                // (26 of 255). Otherwise it is a fixed low-alpha white or black chosen by night
                // mode.
                views.setInt(R.id.N4, "setImageResource", R.drawable.N)

                // 应用颜色滤镜
                val filterColor = decorativeTextColor
                // The tint is applied fully opaque and its alpha moves to setImageAlpha, so
                // transparency is applied once through the image alpha. Example: 0x1A123456
                // becomes filter 0xFF123456 with image alpha 26.
                val filterColorRgb = filterColor and 0x00FFFFFF
                views.setInt(R.id.N4, "setColorFilter", Color.argb(255, Color.red(filterColorRgb), Color.green(filterColorRgb), Color.blue(filterColorRgb)))

                val alpha = Color.alpha(decorativeTextColor)
                views.setInt(R.id.N4, "setImageAlpha", alpha)
                views.setViewVisibility(R.id.N4, View.VISIBLE)
            } catch (e: Exception) {
                Log.w("CalendarWidget", "Failed to set weekday container background", e)
            }

            // 设置星期标题（支持自定义起始周）
            val weekdayTextIds = listOf(
                R.id.G4, R.id.H4, R.id.I4, R.id.J4, 
                R.id.K4, R.id.L4, R.id.M4
            )
            /**
             * Labels are stored Monday first; the column loop rotates them by weekStart1to7.
             */
            val defaultWeekdayLabels = arrayOf("一", "二", "三", "四", "五", "六", "日")
            val weekdayTextSizeSp = 10f // 星期标题字体大小
            for (i in weekdayTextIds.indices) {
                // Column i shows label (i + weekStart - 1) % 7. With weekStart 7, column 0 gets
                // index 6 (日) and column 1 gets index 0 (一). Failures on a single label are
                // swallowed so the other labels still render.
                val labelIndex = (i + weekStart1to7 - 1) % 7
                try {
                    views.setTextViewText(weekdayTextIds[i], defaultWeekdayLabels[labelIndex])
                    views.setTextColor(weekdayTextIds[i], weekTextColor)
                    views.setTextViewTextSize(weekdayTextIds[i], TypedValue.COMPLEX_UNIT_SP, scaledSp(weekdayTextSizeSp))
                } catch (e: Exception) {
                }
            }

            // 设置账本名称
            views.setTextViewText(R.id.A4, bookName)
            /**
             * The book name uses a 16 sp base, scaled like all other header text.
             */
            views.setTextColor(R.id.A4, mainTextColor)
            views.setTextViewTextSize(R.id.A4, TypedValue.COMPLEX_UNIT_SP, scaledSp(16f))

            // 设置大写月份缩写字体（当没有背景图片时显示）
            if (rawImagePath.isNullOrEmpty()) {
                // 获取月份缩写（JAN, FEB, MAR等）
                val monthAbbrs = arrayOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN", 
                                         "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")
                // The decorative abbreviation comes from the period's start date, not from today.
                // With monthStart 10, March 5 falls in the period starting February 10, so "FEB"
                // is shown.
                val monthIndex = startDate.get(Calendar.MONTH)
                val monthAbbr = monthAbbrs[monthIndex]
                
                views.setTextViewText(R.id.E4, monthAbbr)
            
            // 设置颜色 - 低透明度，只作为背景装饰
            val monthTextColor = if (isNightMode) {
                Color.parseColor("#0CFFFFFF") // 低透明度白色
            } else {
                Color.parseColor("#08000000") // 低透明度黑色
            }
            views.setTextColor(R.id.E4, monthTextColor)
            
            // 设置字体大小（随组件缩放，限制在 1.0~1.2 倍之间）
            val monthTextScale = ((textScale - 1f) * 0.5f + 1f).coerceIn(1f, 1.2f)
            // monthTextScale takes half of textScale's increase and clamps it to 1.0..1.2. Because
            // textScale tops out at 1.08, the result is at most 1.04, i.e. 124.8 sp. The
            // abbreviation always uses the fixed low-alpha colors, even when a custom text color
            // is set.
            views.setTextViewTextSize(R.id.E4, TypedValue.COMPLEX_UNIT_SP, monthTextScale * 120f)
                
                views.setViewVisibility(R.id.E4, View.VISIBLE)
            } else {
                // 有背景图片时隐藏字体
                views.setViewVisibility(R.id.E4, View.GONE)
            }

            // 顶部月收/支汇总（根据设置显示）
            val incomeLabel = "收"
            val payoutLabel = "支"

            /**
             * Month totals come from a per-book JSON string whose key includes the book id. Inside
             * it, the current month's object is looked up under the key returned by
             * Utils.getTimeKey("month"), and missing fields read as 0.0.
             */
            val unifiedStatsJson = "unified_statistics_${config.bookId}"
            val monthKey = Utils.getTimeKey("month")
            /**
             * An empty stored string is treated like a missing one, so the totals stay 0.0 and the
             * summary shows "0".
             */
            val unifiedStats = widgetData.getString(unifiedStatsJson, null)?.takeIf { it.isNotEmpty() }
            var monthIncome = 0.0
            var monthPayout = 0.0
            
            /**
             * Malformed JSON only logs an error; the totals keep their 0.0 defaults and the
             * summary still renders.
             */
            if (unifiedStats != null) {
                try {
                    val statsObj = JSONObject(unifiedStats)
                    val monthData = statsObj.optJSONObject(monthKey)
                    if (monthData != null) {
                        monthIncome = monthData.optDouble("income", 0.0)
                        monthPayout = monthData.optDouble("payout", 0.0)
                    }
                } catch (e: Exception) {
                    Log.e("CalendarWidget", "Failed to parse unified statistics", e)
                }
            }

            /**
             * The summary layout follows the mode: 1 shows only income, 2 only payout, and any
             * other value (0, 3 or unknown) shows both. If a RemoteViews call throws, both summary
             * views are hidden rather than left half-updated.
             */
            try {
                views.setTextViewTextSize(R.id.C4, TypedValue.COMPLEX_UNIT_SP, scaledSp(11f))
                views.setTextViewTextSize(R.id.D4, TypedValue.COMPLEX_UNIT_SP, scaledSp(11f))

                // 根据时间维度设置决定显示模式（1=只显示收入, 2=只显示支出, 其他=收支都显示）
                when (dateType) {
                    1 -> {
                        // 只显示当月收入
                        views.setTextViewText(R.id.C4, "${incomeLabel} ${formatAmount(monthIncome)}")
                        views.setTextColor(R.id.C4, mainTextColor)
                        views.setViewVisibility(R.id.C4, View.VISIBLE)
                        views.setViewVisibility(R.id.D4, View.GONE)
                    }
                    2 -> {
                        // 只显示当月支出
                        views.setTextViewText(R.id.D4, "${payoutLabel} ${formatAmount(monthPayout)}")
                            views.setTextColor(R.id.D4, mainTextColor)
                        views.setViewVisibility(R.id.C4, View.GONE)
                        views.setViewVisibility(R.id.D4, View.VISIBLE)
                    }
                    else -> {
                        // 显示当月收入和支出
                        views.setTextViewText(R.id.C4, "${incomeLabel} ${formatAmount(monthIncome)}")
                        views.setTextColor(R.id.C4, mainTextColor)
                            views.setTextViewText(R.id.D4, "${payoutLabel} ${formatAmount(monthPayout)}")
                        views.setTextColor(R.id.D4, mainTextColor)
                        views.setViewVisibility(R.id.C4, View.VISIBLE)
                        views.setViewVisibility(R.id.D4, View.VISIBLE)
                    }
                }
            } catch (e: Exception) {
                Log.e("CalendarWidget", "Failed to parse month summary", e)
                views.setViewVisibility(R.id.C4, View.GONE)
                views.setViewVisibility(R.id.D4, View.GONE)
            }

            // 先计算有效行数，再根据可用高度和行数计算格子缩放和字号
            val startDow = startDate.get(Calendar.DAY_OF_WEEK)
            /**
             * Calendar.DAY_OF_WEEK runs Sunday=1..Saturday=7. This remaps it to Monday=1..Sunday=7
             * so it matches weekStart1to7.
             */
            val startIndexBase = if (startDow == Calendar.SUNDAY) 7 else (startDow - 1)
            /**
             * offset is the number of blank leading cells before startDate in the first row. A
             * period starting on Wednesday (3) gives 2 with weekStart 1, and (3 - 7 + 7) % 7 = 3
             * with weekStart 7.
             */
            val offset = (startIndexBase - weekStart1to7 + 7) % 7
            val totalDays = daysBetweenInclusive(startDate, endDate)
            /**
             * This is the ceiling of (offset + days) / 7. Offset 2 with 31 days gives (2 + 31 + 6)
             * / 7 = 5 rows; offset 6 with 31 days gives 6.
             */
            val validRows = (offset + totalDays + 6) / 7
            run {
                val baseCellHeightDp = 36f
                val headerAndMargins = 82f
                // The grid gets the reported minimum height minus the fixed 82 dp for header and
                // margins, or 250 - 82 = 168 dp when the height is unknown.
                val availableForGridDp = if (minHeightDp > 0) (minHeightDp.toFloat() - headerAndMargins) else (baseHeightDp - headerAndMargins)
                // Per-row height is floored at 20 dp, divided by the 36 dp reference and clamped
                // to 0.75..1.0. For example, 168 dp over 5 rows is 33.6 dp, giving a scale of
                // 0.933. A 180 dp height over 6 rows gives 16.3 dp, which is raised to 20, becomes
                // 0.556 and is clamped to 0.75.
                val cellScaleLocal = (((availableForGridDp / validRows).coerceAtLeast(20f)) / baseCellHeightDp).coerceIn(0.75f, 1.0f)
                // Sizes are set in sp, which Android multiplies by the user's font scale. Dividing
                // by that scale keeps grid text from growing with larger system fonts; a system
                // scale below 1 is raised to 1 and so is not compensated.
                val systemScale = context.resources.configuration.fontScale.coerceAtLeast(1f)

                // Six-row periods use 12 sp dates and 8 sp amounts; fewer rows use 13 and 9.
                // Example: 6 rows, cell scale 0.75, font scale 1.0 and textScale 1 give 12 * 0.75
                // = 9 sp dates and 6 sp amounts.
                val baseDateSp = if (validRows >= 6) 12f else 13f
                val dateTextSizeSp = scaledSp(baseDateSp * cellScaleLocal / systemScale)

                val basePayoutSp = if (validRows >= 6) 8f else 9f
                val payoutTextSizeSp = scaledSp(basePayoutSp * cellScaleLocal / systemScale)

                val incomeTextSizeSp = scaledSp(basePayoutSp * cellScaleLocal / systemScale)

                // 根据行数显示行容器
                val rowIds = mutableListOf<Int>()
                // Every branch yields the same six row containers in order. The loop below shows
                // the first validRows of them and hides the rest with GONE.
                when (validRows) {
                    0, 1 -> {
                        rowIds.addAll(listOf(R.id.s4, R.id.t4, R.id.u4, R.id.v4, R.id.w4, R.id.x4))
                    }
                    2 -> {
                        rowIds.addAll(listOf(R.id.s4, R.id.t4, R.id.u4, R.id.v4, R.id.w4, R.id.x4))
                    }
                    3 -> rowIds.addAll(listOf(R.id.s4, R.id.t4, R.id.u4, R.id.v4, R.id.w4, R.id.x4))
                    4 -> rowIds.addAll(listOf(R.id.s4, R.id.t4, R.id.u4, R.id.v4, R.id.w4, R.id.x4))
                    5 -> rowIds.addAll(listOf(R.id.s4, R.id.t4, R.id.u4, R.id.v4, R.id.w4, R.id.x4))
                    else -> rowIds.addAll(listOf(R.id.s4, R.id.t4, R.id.u4, R.id.v4, R.id.w4, R.id.x4))
                }
                for (i in 0 until 6) {
                    val show = i < validRows
                    val id = rowIds.getOrNull(i)
                    if (id != null) views.setViewVisibility(id, if (show) View.VISIBLE else View.GONE)
                }

                // Per-day data is parsed once per render into a map keyed by yyyy-MM-dd strings.
                val dataMapDynamic = getCalendarData(widgetData)

                // 设置日期网格
                var cellIndex = 0
                // cellIndex counts cells row by row across the whole grid. Subtracting offset maps
                // cells 0..offset-1 to days before startDate; those cells, and trailing cells
                // after endDate, fail the range check and are blanked.
                for (row in 0 until validRows) {
                    for (col in 0..6) {
                        val date = addDays(startDate, cellIndex - offset)
                        val isInRange = isSameOrAfter(date, startDate) && isSameOrBefore(date, endDate)

                        // 获取单元格边框
                        val borderId = getCellId(row, col)
                        // 获取日期数字TextView
                        val dateTextId = getDateTextViewId(context, row, col)
                        // 获取支出TextView
                        val payoutTextId = getPayoutTextViewId(context, row, col)
                        // 获取收入TextView
                        val incomeTextId = getIncomeTextViewId(context, row, col)
                        // 获取背景效果ImageView
                        val imageViewId = getCellBackgroundId(context, row, col)

                        // A cell gets content only when its date view exists (id not 0) and its
                        // date lies inside the period. Today is detected against a fresh Calendar
                        // per cell, comparing only year, month and day.
                        if (dateTextId != 0 && isInRange) {
                            val calendar = Calendar.getInstance()
                            val year = date.get(Calendar.YEAR)
                            val month = date.get(Calendar.MONTH)
                            val dayOfMonth = date.get(Calendar.DAY_OF_MONTH)

                            // 是否为今天（年+月+日都匹配）
                            val isToday = (dayOfMonth == calendar.get(Calendar.DAY_OF_MONTH) &&
                                        month == calendar.get(Calendar.MONTH) &&
                                        year == calendar.get(Calendar.YEAR))

                            // 使用 yyyy-MM-dd 生成键
                            val dateKey = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                            // The key uses month + 1 because Calendar months are zero-based. A day
                            // missing from the data map renders as all zeros with no tint.
                            val dayData = dataMapDynamic[dateKey] ?: DayData(0.0, 0.0, 0.0, null)
                            val income = dayData.income
                            val payout = dayData.payout
                            val balance = dayData.balance
                            val backgroundColor = dayData.backgroundColor

                            // 设置日期数字TextView
                            views.setTextViewTextSize(dateTextId, TypedValue.COMPLEX_UNIT_SP, dateTextSizeSp)
                            
                            // 对支出/收入数字使用对应字号
                            if (payoutTextId != 0) {
                                views.setTextViewTextSize(payoutTextId, TypedValue.COMPLEX_UNIT_SP, payoutTextSizeSp)
                            }
                            if (incomeTextId != 0) {
                                views.setTextViewTextSize(incomeTextId, TypedValue.COMPLEX_UNIT_SP, incomeTextSizeSp)
                            }

                            views.setViewVisibility(dateTextId, View.VISIBLE)

                            // 今天显示"今"，其余显示日期数字
                            if (isToday) {
                                views.setTextViewText(dateTextId, "今")
                            } else {
                                views.setTextViewText(dateTextId, dayOfMonth.toString())
                            }
                            
                            // 应用背景颜色效果
                            if (backgroundColor != null && imageViewId != 0) {
                                // 使用 ImageView 显示背景颜色效果
                                // 取低32位的ARGB颜色值
                                val backgroundColorLong = backgroundColor as Long
                                // Only the low 32 bits are used as the ARGB tint; for example,
                                // 0x80FF0000 gives alpha 128.
                                val colorInt = (backgroundColorLong and 0xFFFFFFFF).toInt()
                                
                                // 设置图片资源
                                views.setInt(imageViewId, "setImageResource", R.drawable.L)
                                
                                // 提取透明度
                                val alpha = Color.alpha(colorInt)
                                
                                // 设置颜色滤镜和透明度
                                if (alpha < 255) {
                                    // 如果有透明度，通过 setImageAlpha 设置透明度
                                    val colorWithoutAlpha = colorInt and 0x00FFFFFF
                                    // For a translucent tint the filter color is made opaque and
                                    // the alpha goes to setImageAlpha, as with the weekday strip.
                                    // 0x80FF0000 becomes filter 0xFFFF0000 with image alpha 128.
                                    // An opaque tint is passed to the filter directly.
                                    views.setInt(imageViewId, "setColorFilter", Color.argb(255, Color.red(colorWithoutAlpha), Color.green(colorWithoutAlpha), Color.blue(colorWithoutAlpha)))
                                    views.setInt(imageViewId, "setImageAlpha", alpha)
                                } else {
                                    // 完全不透明，直接使用颜色滤镜
                                    views.setInt(imageViewId, "setColorFilter", colorInt)
                                }
                                
                                views.setViewVisibility(imageViewId, View.VISIBLE)
                            } else if (imageViewId != 0) {
                                // 没有背景颜色，隐藏背景效果
                                views.setViewVisibility(imageViewId, View.GONE)
                            }
                                                    // 根据模式决定显示
                                                    views.setTextColor(dateTextId, mainTextColor)

                                                    // type: 0=收支, 1=收入, 2=支出, 3=结余
                                                    when (dateType) {
                                    // Mode 0 shows payout as "-amount" and income as "+amount",
                                    // each only when above zero; zero or negative values hide the
                                    // view. A mode value outside 0..3 matches no branch, so that
                                    // cell's amount views get no text, color or visibility call.
                                    0 -> {
                                        // 收支模式：同时显示支出和收入金额
                                        // 优先使用热力图颜色（如果开启），否则使用支出/收入颜色
                                        if (payoutTextId != 0) {
                                            if (payout > 0) {
                                                views.setTextViewText(payoutTextId, "-${formatAmount(payout)}")
                                                views.setViewVisibility(payoutTextId, View.VISIBLE)
                                                views.setTextColor(payoutTextId, hotmapTextColor ?: payoutTextColor)
                                            } else {
                                                views.setViewVisibility(payoutTextId, View.GONE)
                                            }
                                        }
                                        if (incomeTextId != 0) {
                                            if (income > 0) {
                                                views.setTextViewText(incomeTextId, "+${formatAmount(income)}")
                                                views.setViewVisibility(incomeTextId, View.VISIBLE)
                                                views.setTextColor(incomeTextId, hotmapTextColor ?: incomeTextColor)
                                            } else {
                                                views.setViewVisibility(incomeTextId, View.GONE)
                                            }
                                        }
                                    }
                                    // Mode 1 shows only positive income with a "+" prefix and
                                    // always hides the payout view.
                                    1 -> {
                                        // 收入模式：底部显示收入金额，颜色使用收入颜色
                                        // 优先使用热力图颜色（如果开启），否则使用收入颜色
                                        if (incomeTextId != 0) {
                                            if (income > 0) {
                                                views.setTextViewText(incomeTextId, "+${formatAmount(income)}")
                                                views.setViewVisibility(incomeTextId, View.VISIBLE)
                                                views.setTextColor(incomeTextId, hotmapTextColor ?: incomeTextColor)
                                            } else {
                                                views.setViewVisibility(incomeTextId, View.GONE)
                                            }
                                        }
                                        if (payoutTextId != 0) {
                                            views.setViewVisibility(payoutTextId, View.GONE)
                                        }
                                    }
                                    // Mode 2 shows positive payout without any sign, unlike the
                                    // "-" prefix in mode 0, and always hides the income view.
                                    2 -> {
                                        // 支出模式：底部显示支出金额，颜色使用支出颜色
                                        // 优先使用热力图颜色（如果开启），否则使用支出颜色
                                        if (payoutTextId != 0) {
                                            if (payout > 0) {
                                                views.setTextViewText(payoutTextId, formatAmount(payout))
                                                views.setViewVisibility(payoutTextId, View.VISIBLE)
                                                views.setTextColor(payoutTextId, hotmapTextColor ?: payoutTextColor)
                                            } else {
                                                views.setViewVisibility(payoutTextId, View.GONE)
                                            }
                                        }
                                        if (incomeTextId != 0) {
                                            views.setViewVisibility(incomeTextId, View.GONE)
                                        }
                                    }
                                    // Mode 3 reuses the income view for the balance. Positive
                                    // values get "+", negative ones keep the minus from
                                    // formatAmount, and exactly 0.0 hides the view. Example:
                                    // income 50 and payout 80 with no stored balance give -30,
                                    // shown as "-30" in the payout color.
                                    3 -> {
                                        // 结余模式：底部显示结余金额
                                        if (incomeTextId != 0) {
                                            if (balance != 0.0) {
                                                val displayText = formatAmount(balance)
                                                
                                                views.setTextViewText(incomeTextId, if (balance > 0) "+$displayText" else displayText)
                                                views.setViewVisibility(incomeTextId, View.VISIBLE)
                                                
                                                // 负数使用支出颜色，其余使用收入颜色，有热力图颜色时覆盖
                                                val finalTextColor = hotmapTextColor ?: (if (balance < 0) payoutTextColor else incomeTextColor)
                                                
                                                views.setTextColor(incomeTextId, finalTextColor)
                                            } else {
                                                views.setViewVisibility(incomeTextId, View.GONE)
                                            }
                                        }
                                        if (payoutTextId != 0) {
                                            views.setViewVisibility(payoutTextId, View.GONE)
                                        }
                                    }
                                }

                            // 显示边框并设置点击事件
                            if (borderId != 0) {
                                // In-range cells show their border and get a click intent built
                                // from that day's date.
                                views.setViewVisibility(borderId, View.VISIBLE)
                                
                                // 为每一天添加带当天0点时间戳的点击事件
                                try {
                                    // The timestamp is local midnight of the cell's day in the
                                    // device's default time zone, with every time field, including
                                    // milliseconds, set to zero.
                                    val dateCalendar = Calendar.getInstance().apply {
                                        set(Calendar.YEAR, year)
                                        set(Calendar.MONTH, month)
                                        set(Calendar.DAY_OF_MONTH, dayOfMonth)
                                        set(Calendar.HOUR_OF_DAY, 0)
                                        set(Calendar.MINUTE, 0)
                                        set(Calendar.SECOND, 0)
                                        set(Calendar.MILLISECOND, 0)
                                    }
                                    
                                    val ts = dateCalendar.timeInMillis
                                    val uri = Uri.parse("mumuwidget://add?ts=$ts")
                                    
                                    val dateSpecificIntent = Utils.getPendingIntent(context, widgetData, uri)
                                    
                                    // 绑定到对应的日子视图
                                    views.setOnClickPendingIntent(borderId, dateSpecificIntent)
                                    
                                } catch (e: Exception) {
                                    Log.e("CalendarWidget", "Failed to set click intent for date $dateKey", e)
                                }
                            }
                        } else {
                            // 隐藏不在范围内的单元格
                            if (dateTextId != 0) {
                                views.setTextViewText(dateTextId, "")
                                views.setViewVisibility(dateTextId, View.GONE)
                            }
                            if (payoutTextId != 0) {
                                views.setViewVisibility(payoutTextId, View.GONE)
                            }
                            if (incomeTextId != 0) {
                                views.setViewVisibility(incomeTextId, View.GONE)
                            }
                            // 隐藏背景效果ImageView
                            if (imageViewId != 0) {
                                views.setViewVisibility(imageViewId, View.GONE)
                            }
                            if (borderId != 0) {
                                // Out-of-range cells hide all content views with GONE, but the
                                // border uses INVISIBLE, which still keeps the border's space in
                                // the layout.
                                views.setViewVisibility(borderId, View.INVISIBLE)
                            }
                        }

                        cellIndex++
                    }
                }
            } // end sizing run

            /**
             * The whole RemoteViews is pushed in one call after every part is filled; nothing
             * reaches the widget before this point.
             */
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Converts the parsed map into one DayData per stored key, keeping the keys as they are.
         * Numbers may arrive as Double or any other Number. Missing or non-numeric income and
         * payout become 0.0, while a missing balance is derived as income - payout.
         */
        private fun getCalendarData(widgetData: SharedPreferences): Map<String, DayData> {
            val calendarJson = getCalendarWidgetData(widgetData) ?: return emptyMap()
            val result = mutableMapOf<String, DayData>()

            for ((key, value) in calendarJson) {
                val dayMap = value as Map<String, Any>
                val income = (dayMap["income"] as? Double) ?: (dayMap["income"] as? Number)?.toDouble() ?: 0.0
                val payout = (dayMap["payout"] as? Double) ?: (dayMap["payout"] as? Number)?.toDouble() ?: 0.0
                // Example: {"income": 120, "payout": 45.5} yields balance 74.5, while an explicit
                // "balance" field is used as stored even if it disagrees.
                val balance = (dayMap["balance"] as? Double) ?: (dayMap["balance"] as? Number)?.toDouble() ?: (income - payout)

                // 支持 bg 和 backgroundColor 两个字段用于兼容性
                // 将其转换为 Long（ARGB格式）
                val bgValue = dayMap["bg"] ?: dayMap["backgroundColor"]
                var backgroundColor: Long? = null

                // The tint is read from "bg" first, then "backgroundColor". A numeric value is
                // converted to Long and masked to its low 32 bits, so 4294901760 (0xFFFF0000)
                // stays as is while larger values lose their upper bits. A non-numeric value only
                // logs and leaves the day untinted.
                if (bgValue != null) {
                    if (bgValue is Number) {
                        val colorLong = bgValue.toLong()
                        // 只保留低32位；非数字类型则警告
                        backgroundColor = colorLong and 0xFFFFFFFF  // 保持为Long以维持完整精度
                    } else {
                        Log.w("CalendarWidget", "Unexpected bg type: ${bgValue.javaClass.name}")
                    }
                }

                result[key] = DayData(income, payout, balance, backgroundColor)
            }

            return result
        }

        /**
         * Reads "calendar_widget_data". A null or empty string returns null, and a parse error
         * logs and returns null. getCalendarData turns either case into an empty map, so the grid
         * still renders dates without amounts.
         */
        private fun getCalendarWidgetData(widgetData: SharedPreferences): Map<String, Any>? {
            val jsonString = widgetData.getString("calendar_widget_data", null)
            return if (jsonString.isNullOrEmpty()) {
                null
            } else {
                try {
                    // With Any as the value type, Gson builds nested maps and lists and represents
                    // JSON numbers as Double, which is why getCalendarData checks for Double
                    // first. The as? cast yields null when the top-level JSON is not an object.
                    Gson().fromJson<Any>(jsonString, TypeToken.getParameterized(Map::class.java, String::class.java, Any::class.java).type) as? Map<String, Any>
                } catch (e: Exception) {
                    Log.e("CalendarWidget", "Failed to parse calendar widget data", e)
                    e.printStackTrace()
                    null
                }
            }
        }

        /**
         * Fixed 6 x 7 table from (row, col) to the cell's date TextView id, rebuilt on every call.
         * A position outside the table returns 0, which callers treat as no view.
         */
        private fun getDateTextViewId(context: Context, row: Int, col: Int): Int {
            val ids = mapOf(
                (0 to 0) to R.id.o0, (0 to 1) to R.id.t0, (0 to 2) to R.id.y0, (0 to 3) to R.id.D0,
                (0 to 4) to R.id.I0, (0 to 5) to R.id.N0, (0 to 6) to R.id.S0,
                (1 to 0) to R.id.X0, (1 to 1) to R.id.c1, (1 to 2) to R.id.h1, (1 to 3) to R.id.m1,
                (1 to 4) to R.id.r1, (1 to 5) to R.id.w1, (1 to 6) to R.id.B1,
                (2 to 0) to R.id.G1, (2 to 1) to R.id.L1, (2 to 2) to R.id.Q1, (2 to 3) to R.id.V1,
                (2 to 4) to R.id.a2, (2 to 5) to R.id.f2, (2 to 6) to R.id.k2,
                (3 to 0) to R.id.p2, (3 to 1) to R.id.u2, (3 to 2) to R.id.z2, (3 to 3) to R.id.E2,
                (3 to 4) to R.id.J2, (3 to 5) to R.id.O2, (3 to 6) to R.id.T2,
                (4 to 0) to R.id.Y2, (4 to 1) to R.id.d3, (4 to 2) to R.id.i3, (4 to 3) to R.id.n3,
                (4 to 4) to R.id.s3, (4 to 5) to R.id.x3, (4 to 6) to R.id.C3,
                (5 to 0) to R.id.H3, (5 to 1) to R.id.M3, (5 to 2) to R.id.R3, (5 to 3) to R.id.W3,
                (5 to 4) to R.id.b4, (5 to 5) to R.id.g4, (5 to 6) to R.id.l4
            )
            return ids[row to col] ?: 0
        }

        /**
         * Same 6 x 7 shape as the date table, for the payout TextViews; unknown positions return
         * 0.
         */
        private fun getPayoutTextViewId(context: Context, row: Int, col: Int): Int {
            val ids = mapOf(
                (0 to 0) to R.id.q0, (0 to 1) to R.id.v0, (0 to 2) to R.id.A0, (0 to 3) to R.id.F0,
                (0 to 4) to R.id.K0, (0 to 5) to R.id.P0, (0 to 6) to R.id.U0,
                (1 to 0) to R.id.Z0, (1 to 1) to R.id.e1, (1 to 2) to R.id.j1, (1 to 3) to R.id.o1,
                (1 to 4) to R.id.t1, (1 to 5) to R.id.y1, (1 to 6) to R.id.D1,
                (2 to 0) to R.id.I1, (2 to 1) to R.id.N1, (2 to 2) to R.id.S1, (2 to 3) to R.id.X1,
                (2 to 4) to R.id.c2, (2 to 5) to R.id.h2, (2 to 6) to R.id.m2,
                (3 to 0) to R.id.r2, (3 to 1) to R.id.w2, (3 to 2) to R.id.B2, (3 to 3) to R.id.G2,
                (3 to 4) to R.id.L2, (3 to 5) to R.id.Q2, (3 to 6) to R.id.V2,
                (4 to 0) to R.id.a3, (4 to 1) to R.id.f3, (4 to 2) to R.id.k3, (4 to 3) to R.id.p3,
                (4 to 4) to R.id.u3, (4 to 5) to R.id.z3, (4 to 6) to R.id.E3,
                (5 to 0) to R.id.J3, (5 to 1) to R.id.O3, (5 to 2) to R.id.T3, (5 to 3) to R.id.Y3,
                (5 to 4) to R.id.d4, (5 to 5) to R.id.i4, (5 to 6) to R.id.n4
            )
            return ids[row to col] ?: 0
        }

        /**
         * Same 6 x 7 shape, for the income TextViews, which mode 3 also uses for the balance.
         */
        private fun getIncomeTextViewId(context: Context, row: Int, col: Int): Int {
            val ids = mapOf(
                (0 to 0) to R.id.p0, (0 to 1) to R.id.u0, (0 to 2) to R.id.z0, (0 to 3) to R.id.E0,
                (0 to 4) to R.id.J0, (0 to 5) to R.id.O0, (0 to 6) to R.id.T0,
                (1 to 0) to R.id.Y0, (1 to 1) to R.id.d1, (1 to 2) to R.id.i1, (1 to 3) to R.id.n1,
                (1 to 4) to R.id.s1, (1 to 5) to R.id.x1, (1 to 6) to R.id.C1,
                (2 to 0) to R.id.H1, (2 to 1) to R.id.M1, (2 to 2) to R.id.R1, (2 to 3) to R.id.W1,
                (2 to 4) to R.id.b2, (2 to 5) to R.id.g2, (2 to 6) to R.id.l2,
                (3 to 0) to R.id.q2, (3 to 1) to R.id.v2, (3 to 2) to R.id.A2, (3 to 3) to R.id.F2,
                (3 to 4) to R.id.K2, (3 to 5) to R.id.P2, (3 to 6) to R.id.U2,
                (4 to 0) to R.id.Z2, (4 to 1) to R.id.e3, (4 to 2) to R.id.j3, (4 to 3) to R.id.o3,
                (4 to 4) to R.id.t3, (4 to 5) to R.id.y3, (4 to 6) to R.id.D3,
                (5 to 0) to R.id.I3, (5 to 1) to R.id.N3, (5 to 2) to R.id.S3, (5 to 3) to R.id.X3,
                (5 to 4) to R.id.c4, (5 to 5) to R.id.h4, (5 to 6) to R.id.m4
            )
            return ids[row to col] ?: 0
        }

        /**
         * Same 6 x 7 shape, for the tint ImageViews behind each day.
         */
        private fun getCellBackgroundId(context: Context, row: Int, col: Int): Int {
            val ids = mapOf(
                (0 to 0) to R.id.n0, (0 to 1) to R.id.s0, (0 to 2) to R.id.x0, (0 to 3) to R.id.C0,
                (0 to 4) to R.id.H0, (0 to 5) to R.id.M0, (0 to 6) to R.id.R0,
                (1 to 0) to R.id.W0, (1 to 1) to R.id.b1, (1 to 2) to R.id.g1, (1 to 3) to R.id.l1,
                (1 to 4) to R.id.q1, (1 to 5) to R.id.v1, (1 to 6) to R.id.A1,
                (2 to 0) to R.id.F1, (2 to 1) to R.id.K1, (2 to 2) to R.id.P1, (2 to 3) to R.id.U1,
                (2 to 4) to R.id.Z1, (2 to 5) to R.id.e2, (2 to 6) to R.id.j2,
                (3 to 0) to R.id.o2, (3 to 1) to R.id.t2, (3 to 2) to R.id.y2, (3 to 3) to R.id.D2,
                (3 to 4) to R.id.I2, (3 to 5) to R.id.N2, (3 to 6) to R.id.S2,
                (4 to 0) to R.id.X2, (4 to 1) to R.id.c3, (4 to 2) to R.id.h3, (4 to 3) to R.id.m3,
                (4 to 4) to R.id.r3, (4 to 5) to R.id.w3, (4 to 6) to R.id.B3,
                (5 to 0) to R.id.G3, (5 to 1) to R.id.L3, (5 to 2) to R.id.Q3, (5 to 3) to R.id.V3,
                (5 to 4) to R.id.a4, (5 to 5) to R.id.f4, (5 to 6) to R.id.k4
            )
            return ids[row to col] ?: 0
        }

        /**
         * Border ids use a nested when instead of a map; a row outside 0..5 or a column outside
         * 0..6 returns 0.
         */
        private fun getCellId(row: Int, col: Int): Int {
            return when (row) {
                0 -> when (col) {
                    0 -> R.id.m0
                    1 -> R.id.r0
                    2 -> R.id.w0
                    3 -> R.id.B0
                    4 -> R.id.G0
                    5 -> R.id.L0
                    6 -> R.id.Q0
                    else -> 0
                }
                1 -> when (col) {
                    0 -> R.id.V0
                    1 -> R.id.a1
                    2 -> R.id.f1
                    3 -> R.id.k1
                    4 -> R.id.p1
                    5 -> R.id.u1
                    6 -> R.id.z1
                    else -> 0
                }
                2 -> when (col) {
                    0 -> R.id.E1
                    1 -> R.id.J1
                    2 -> R.id.O1
                    3 -> R.id.T1
                    4 -> R.id.Y1
                    5 -> R.id.d2
                    6 -> R.id.i2
                    else -> 0
                }
                3 -> when (col) {
                    0 -> R.id.n2
                    1 -> R.id.s2
                    2 -> R.id.x2
                    3 -> R.id.C2
                    4 -> R.id.H2
                    5 -> R.id.M2
                    6 -> R.id.R2
                    else -> 0
                }
                4 -> when (col) {
                    0 -> R.id.W2
                    1 -> R.id.b3
                    2 -> R.id.g3
                    3 -> R.id.l3
                    4 -> R.id.q3
                    5 -> R.id.v3
                    6 -> R.id.A3
                    else -> 0
                }
                5 -> when (col) {
                    0 -> R.id.F3
                    1 -> R.id.K3
                    2 -> R.id.P3
                    3 -> R.id.U3
                    4 -> R.id.Z3
                    5 -> R.id.e4
                    6 -> R.id.j4
                    else -> 0
                }
                else -> 0
            }
        }

        // Date range helpers
        private fun calendarDate(year: Int, monthIndex0: Int, day: Int): Calendar {
            // Builds a date-only Calendar: clear() resets all fields, including time of day, so
            // two results compare equal exactly when year, month and day match. monthIndex0 is
            // zero-based, as in Calendar.
            val c = Calendar.getInstance()
            c.clear()
            c.set(Calendar.YEAR, year)
            c.set(Calendar.MONTH, monthIndex0)
            c.set(Calendar.DAY_OF_MONTH, day)
            return c
        }
        private fun copyDate(src: Calendar): Calendar {
            // Copying through calendarDate drops the source's time of day, so later before/after
            // checks compare dates only.
            return calendarDate(src.get(Calendar.YEAR), src.get(Calendar.MONTH), src.get(Calendar.DAY_OF_MONTH))
        }
        /**
         * Works on a copy so the caller's Calendar is left unchanged; Calendar.add carries across
         * month and year ends, so January 31 plus 1 gives February 1.
         */
        private fun addDays(base: Calendar, days: Int): Calendar {
            val c = copyDate(base)
            c.add(Calendar.DAY_OF_MONTH, days)
            return c
        }
        /**
         * Both comparisons work on date-only copies, so a Calendar carrying the current time of
         * day compares equal to midnight of the same date.
         */
        private fun isSameOrAfter(a: Calendar, b: Calendar): Boolean {
            val da = copyDate(a)
            val db = copyDate(b)
            return !da.before(db)
        }
        private fun isSameOrBefore(a: Calendar, b: Calendar): Boolean {
            val da = copyDate(a)
            val db = copyDate(b)
            return !da.after(db)
        }
        /**
         * Counts days from a to b, including both ends, by stepping one day at a time. March 1 to
         * March 31 gives 31, and an a on or after b gives 1.
         */
        private fun daysBetweenInclusive(a: Calendar, b: Calendar): Int {
            val da = copyDate(a)
            val db = copyDate(b)
            var count = 1
            while (da.before(db)) {
                da.add(Calendar.DAY_OF_MONTH, 1)
                count++
            }
            return count
        }
        /**
         * Returns the first day of the period containing dateLike. The two low digits of
         * monthStart pick a start day of month, with 32 meaning a month's last day. A value above
         * 100 changes which side of the boundary the start day itself falls on.
         */
        private fun monthStartOfDate(dateLike: Calendar, monthStart: Int): Calendar {
            val ms = monthStart % 100
            val shifted = monthStart > 100
            var y = dateLike.get(Calendar.YEAR)
            var m = dateLike.get(Calendar.MONTH)
            val d = dateLike.get(Calendar.DAY_OF_MONTH)
            if (ms == 32) {
                val firstOfMonth = calendarDate(y, m, 1)
                val last = firstOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
                // For the last-day setting, the period anchors on a month's last day. When not
                // shifted, that is the current month's last day if today is that day, otherwise
                // the previous month's; March 5 gives February 28 in a non-leap year and March 31
                // gives March 31. When shifted, d > last never holds, so the previous month's last
                // day is always used.
                val shouldUseMonthEnd = if (shifted) (d > last) else (d >= last)
                return if (shouldUseMonthEnd) calendarDate(y, m, last) else {
                    m -= 1
                    if (m < 0) { m = 11; y -= 1 }
                    val p = calendarDate(y, m, 1)
                    val pl = p.getActualMaximum(Calendar.DAY_OF_MONTH)
                    calendarDate(y, m, pl)
                }
            } else {
                val clamped = ms.coerceIn(1, 31)
                // The start day is clamped to 1..31 and then to the current month's length, so a
                // start of 31 in April compares against the 30th.
                val curStart = minOf(clamped, calendarDate(y, m, 1).getActualMaximum(Calendar.DAY_OF_MONTH))
                // Dates before the start day, or on it when shifted, belong to the previous
                // month's period. With start 10, March 5 steps back to February, while March 10
                // stays in March unless shifted.
                val thresholdPrev = if (shifted) d <= curStart else d < curStart
                if (thresholdPrev) {
                    m -= 1
                    if (m < 0) { m = 11; y -= 1 }
                }
                val disp = calendarDate(y, m, 1)
                val maxDay = disp.getActualMaximum(Calendar.DAY_OF_MONTH)
                // The start day is clamped again to the chosen month's length, so a start of 31 in
                // February yields the 28th or 29th.
                val dd = if (clamped > maxDay) maxDay else clamped
                return calendarDate(y, m, dd)
            }
        }
        /**
         * The end is the day before the next period's start, which is found by adding 32 days to
         * this start and running monthStartOfDate again. Example: start 10 on March 5 gives start
         * February 10; February 10 + 32 is March 14, whose period starts March 10, so the range is
         * February 10..March 9.
         */
        private fun monthRangeOfDate(dateLike: Calendar, monthStart: Int): Pair<Calendar, Calendar> {
            val startBase = monthStartOfDate(dateLike, monthStart)
            val nextStart = monthStartOfDate(addDays(startBase, 32), monthStart)
            var s = startBase
            var e = addDays(nextStart, -1)
            // With a value above 100, both ends move one day later. Example: 132 on March 5 gives
            // February 28..March 30 before the shift, and March 1..March 31 after it, in a
            // non-leap year.
            if (monthStart > 100) { s = addDays(s, 1); e = addDays(e, 1) }
            return Pair(s, e)
        }
        private fun formatAmount(x: Double): String {
            val s = String.format(Locale.ROOT, "%.2f", x)
            // Formats with two decimals and a '.' separator regardless of locale, then strips
            // trailing zeros and a bare point: 12.50 gives "12.5", 100.00 gives "100", 0.0 gives
            // "0" and -3.456 gives "-3.46".
            return s.trimEnd('0').trimEnd('.')
        }
    }

    /**
     * Each id is rendered separately with the preferences store from HomeWidgetPlugin; per-widget
     * settings are looked up inside it by widget id.
     */
    override fun onUpdate(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            val widgetData = HomeWidgetPlugin.getData(context)
            updateAppWidget(context, appWidgetManager, appWidgetId, widgetData)
        }
    }

    /**
     * Calls super first, then removes each deleted widget's stored configuration from the shared
     * store.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val widgetData = HomeWidgetPlugin.getData(context)
        for (appWidgetId in appWidgetIds) {
            CalendarWidgetConfig.removeFromSP(widgetData, appWidgetId)
        }
    }

    /**
     * Re-renders after an options change such as a resize, because all size-dependent scaling
     * reads the options bundle inside updateAppWidget. A null context or manager skips the
     * re-render.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        if (context != null && appWidgetManager != null) {
            val widgetData = HomeWidgetPlugin.getData(context)
            updateAppWidget(context, appWidgetManager, appWidgetId, widgetData)
        }
    }
}
