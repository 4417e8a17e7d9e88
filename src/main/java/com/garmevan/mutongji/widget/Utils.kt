/*
 * Helpers for the home-screen widgets: period keys and labels, the launch PendingIntent, theme
 * checks, root background and padding, and dp conversion. getSPKey turns a numeric period choice
 * into a string key through getTimeKey. getPendingIntent reads WidgetConfig from the same
 * SharedPreferences the caller passes in, to choose its launch target. applyWidgetBackground and
 * applyWidgetRootPadding only change the given RemoteViews, except for the asynchronous image
 * load, so the caller must still push those views to the widget.
 */
package com.garmevan.mutongji.widget

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

import com.garmevan.mutongji.MainActivity
import com.garmevan.mutongji.R

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import com.squareup.picasso.Picasso

class Utils {
    companion object {
        /**
         * Maps 0 to month, 1 to week, 2 to day, 3 to year and 4 to all; any other value falls back
         * to month. For example, 2 gives "day", which returns today's date as yyyy/MM/dd.
         */
        fun getSPKey(time: Int): String {
            val timeKey = when (time) {
                0 -> "month"
                1 -> "week"
                2 -> "day"
                3 -> "year"
                4 -> "all"
                else -> "month"
            }
            return getTimeKey(timeKey)
        }

        /**
         * Builds the key from the current time at each call, so a stored key stops matching once
         * its day, week, month or year has passed; "all" is the only constant key.
         */
        @SuppressLint("SimpleDateFormat")
        fun getTimeKey(date: String): String {
            val curDate = Date()
            val calendar = Calendar.getInstance()
            calendar.time = curDate
            return when (date) {
                "day" -> {
                    SimpleDateFormat("yyyy/MM/dd").format(curDate)
                }
                "week" -> {
                    val sdf = SimpleDateFormat("yyyy/MM/dd")
                    // The first day of the week must be set before DAY_OF_WEEK moves. With Monday
                    // first, setting Sunday lands six days after that Monday, so the key reads as
                    // the Monday date, a dash, then the Sunday date.
                    calendar.firstDayOfWeek = Calendar.MONDAY
                    calendar[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
                    var key = sdf.format(calendar.time)
                    // Works on the same calendar that was just moved to Monday, so Sunday resolves
                    // within that same week.
                    calendar[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
                    key += "-" + sdf.format(calendar.time)
                    key
                }
                "month" -> {
                    SimpleDateFormat("yyyy/MM").format(curDate)
                }
                "year" -> {
                    SimpleDateFormat("yyyy").format(curDate)
                }
                "all" -> {
                    "all"
                }
                else -> {
                    SimpleDateFormat("yyyy/MM").format(curDate)
                }
            }
        }

        /**
         * Returns the display label for a period key, using the month label for unknown keys,
         * which matches the fallback in getTimeKey.
         */
        fun getTimeLabel(date: String): String {
            return when (date) {
                "day" -> "今日"
                "week" -> "本周"
                "month" -> "本月"
                "year" -> "今年"
                "all" -> "总"
                else -> "本月"
            }
        }

        /**
         * All three branches use request code 0 with FLAG_UPDATE_CURRENT, so calls whose intents
         * differ only in extras share one PendingIntent; a different uri, action or target class
         * gives a separate one.
         */
        fun getPendingIntent(
            context: Context,
            sp: SharedPreferences,
            uri: Uri? = null
        ): PendingIntent {
            val config = WidgetConfig.fromSP(sp)
            
            if (!config.icon.isNullOrEmpty()) {
                // The configured icon value is appended to the package name to form the component
                // class to launch.
                val className = "${context.packageName}.${config.icon}"
                val intent = Intent(Intent.ACTION_MAIN).apply {
                    setClassName(context.packageName, className)
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    data = uri
                    // NEW_TASK is required because the launch comes from outside an activity;
                    // CLEAR_TOP reuses an existing instance of that target.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                return PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            // Without a configured icon, the app opens MainActivity directly with a fixed custom
            // action string and the optional uri as data.
            val intent = Intent(context, MainActivity::class.java).apply {
                data = uri
                action = "es.antonborri.home_widget.action.LAUNCH"
            }

            // Below API 34 no ActivityOptions bundle is attached; this branch and the final one
            // are mutable, while the launcher-alias branch above is immutable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
            }

            // From API 34, the options allow the PendingIntent to start the activity from the
            // background.
            val baseOptions = ActivityOptions.makeBasic()
            // API 35 and later use the creator-side setter; API 34 falls back to the deprecated
            // setter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                baseOptions.setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                @Suppress("DEPRECATION")
                baseOptions.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                )
            }

            return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                baseOptions.toBundle()
            )
        }

        /**
         * Returns one fixed ARGB int for night mode and another for day mode. It is used as the
         * last fallback tint in applyWidgetBackground.
         */
        fun getThemeBackgroundColor(context: Context): Int {
            return if (isNightMode(context)) {
                -0xededee
            } else {
                -0x1
            }
        }

        // 检查夜间模式
        fun isNightMode(context: Context): Boolean {
            // uiMode packs several flags, so only the night bits are masked out and compared.
            return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        }

        // 获取制造商信息
        fun getManufacturer(): String {
            // Upper-casing with Locale.ROOT keeps the comparisons in applyWidgetRootPadding
            // independent of the device language.
            return android.os.Build.MANUFACTURER.uppercase(Locale.ROOT);
        }

        /**
         * 应用背景颜色到小组件根布局
         * 支持纯色背景和图片背景（透明度）
         */
        fun applyWidgetBackground(
            context: Context,
            views: RemoteViews,
            appWidgetId: Int,
            bgColor: Int?,
            bgImagePath: String?,
            rootId: Int,
            cornerRadiusDp: Float = 16f,
            fallbackColor: Int? = null
        ) {
            // 1. 优先处理图片背景
            if (!bgImagePath.isNullOrEmpty()) {
                // 显示背景图片层 (ImageView)
                views.setViewVisibility(rootId, android.view.View.VISIBLE)
                
                // 设置图片透明度 (Alpha)
                // 0 = 完全透明, 255 = 完全不透明
                val alphaInt = ((if (bgColor != null) {
                    ((bgColor ushr 24) and 0xff) / 255f
                } else {
                    1f
                }) * 255).toInt()
                // The image's alpha comes from the top byte of bgColor, which is then scaled back
                // to 0–255; with no color it stays fully opaque. An alpha byte of 0x80 gives about
                // 128, since toInt truncates.
                views.setInt(rootId, "setImageAlpha", alphaInt)
                
                // 加载图片
                try {
                    // An absolute path is used only if the file exists; the other forms are parsed
                    // without any check, so a bad path can still fail later inside Picasso.
                    var uri: Uri? = null
                    
                    // 优先检查 file:// 前缀
                    if (bgImagePath.startsWith("file://")) {
                        uri = Uri.parse(bgImagePath)
                    } 
                    // 兼容：如果是绝对路径但不带协议头
                    else if (bgImagePath.startsWith("/")) {
                        val file = File(bgImagePath)
                        if (file.exists()) {
                            uri = Uri.fromFile(file)
                        }
                    }
                    // 兼容：content:// 协议
                    else if (bgImagePath.startsWith("content://")) {
                        uri = Uri.parse(bgImagePath)
                    } 
                    // 最后的兜底：尝试作为普通 URI 解析
                    else {
                        uri = Uri.parse(bgImagePath)
                    }

                    // Picasso loads asynchronously and updates the widget with this appWidgetId on
                    // its own, after this method has returned.
                    if (uri != null) {
                        // 指定尺寸 800x800，居中裁剪后加载到小组件
                        Picasso.get()
                            .load(uri)
                            .resize(800, 800)
                            .centerCrop()
                            .into(views, rootId, arrayOf(appWidgetId).toIntArray())
                    } else {
                        // 如果 URI 解析失败（可能是文件不存在或路径错误），隐藏图片层，避免显示坏图
                        views.setViewVisibility(rootId, android.view.View.GONE)
                    }
                } catch (e: Exception) {
                    // 发生异常，隐藏图片层
                    views.setViewVisibility(rootId, android.view.View.GONE)
                }
                // Returning here keeps the solid-color branches from overwriting the image layer.
                return
            }

            // 2. 处理纯色背景或默认背景
            if (bgColor != null) {
                // 显示背景（复用 ImageView 显示纯色）
                views.setViewVisibility(rootId, android.view.View.VISIBLE)
                // The solid background reuses the same ImageView: drawable w1 is tinted with the
                // color through a color filter.
                views.setImageViewResource(rootId, R.drawable.w1)
                views.setInt(rootId, "setColorFilter", bgColor)

                // 应用透明度
                val alpha = (bgColor ushr 24) and 0xff
                // Image alpha is set only for translucent colors; an opaque color leaves whatever
                // alpha the view already had.
                if (alpha < 255) {
                    views.setInt(rootId, "setImageAlpha", alpha)
                }
            } else if (fallbackColor != null) {
                // 使用指定的默认颜色
                views.setViewVisibility(rootId, android.view.View.VISIBLE)
                views.setImageViewResource(rootId, R.drawable.w1)
                views.setInt(rootId, "setColorFilter", fallbackColor)
            } else {
                // 未指定颜色，跟随系统主题（作为最后的兜底）
                views.setViewVisibility(rootId, android.view.View.VISIBLE)
                views.setImageViewResource(rootId, R.drawable.w1)
                views.setInt(rootId, "setColorFilter", getThemeBackgroundColor(context))
            }
        }

        /**
         * 应用小组件根布局内边距适配
         */
        fun applyWidgetRootPadding(
            context: Context,
            views: RemoteViews,
            rootId: Int
        ) {
            // Only two manufacturer cases get padding: one gets 8dp left and right with 5dp on
            // top, the other gets 10dp on top only on API 35+. All other devices are left
            // unchanged.
            val manufacturer = getManufacturer()

            if ("HUAWEI" == manufacturer) {
                val padH8 = dpToPx(context, 8f)
                val padV5 = dpToPx(context, 5f)
                val padV0 = 0
                views.setViewPadding(rootId, padH8, padV5, padH8, padV0)
            } else if ("XIAOMI" == manufacturer && Build.VERSION.SDK_INT >= 35) { // Android 15+
                // 针对小米设备，增加 10dp 顶部内边距
                val paddingTop = dpToPx(context, 10f)
                views.setViewPadding(rootId, 0, paddingTop, 0, 0)
            }
        }

        /**
         * Truncates toward zero: at density 2.75, 5dp becomes 13.75 and then 13px.
         */
        fun dpToPx(context: Context, dp: Float): Int {
            return (dp * context.resources.displayMetrics.density).toInt()
        }
    }
}
