/*
 * Maps device brand, manufacturer, API level and font scale to one of four
 * recognition-notification styles, checked in a fixed priority order.
 */
package app.bookkeeping.popup;

import android.os.Build;

/**
 * 解析识别通知的样式。
 */
public final class NotificationStyleResolver {

    /**
     * 根据厂商、品牌与字体缩放选择识别通知样式。
     * 1. 品牌为 huawei 时使用带启动器图标的标准样式
     * 2. 制造商为 HUAWEI 时使用带应用图标的自定义样式；小米在 SDK 35 及以上使用标准样式
     * 3. 其余按字体缩放在自定义与标准样式之间切换
     */
    public static NotificationStyle resolveStyle(int sdkInt, String manufacturer, String brand, float fontScale) {
        // Brand is tested before manufacturer, so a device whose brand is huawei in any letter
        // case gets the launcher-icon standard style, never the custom one.
        if ("huawei".equalsIgnoreCase(brand)) {
            return NotificationStyle.STANDARD_WITH_LAUNCHER_ICON;
        }
        if ("HUAWEI".equalsIgnoreCase(manufacturer)) {
            return NotificationStyle.CUSTOM_WITH_APP_ICON;
        }
        // VANILLA_ICE_CREAM is API 35; Xiaomi devices below it fall through to the font-scale
        // rule.
        if ("Xiaomi".equalsIgnoreCase(manufacturer) && sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return NotificationStyle.STANDARD;
        }
        // The threshold is inclusive: scale 1.3 gives DECORATED_CUSTOM, 1.5 gives STANDARD.
        return fontScale <= 1.3f ? NotificationStyle.DECORATED_CUSTOM : NotificationStyle.STANDARD;
    }

    /** 通知样式选项。 */
    public enum NotificationStyle {
        STANDARD,
        STANDARD_WITH_LAUNCHER_ICON,
        CUSTOM_WITH_APP_ICON,
        DECORATED_CUSTOM;

        public static NotificationStyle[] all() {
            return new NotificationStyle[] {STANDARD, STANDARD_WITH_LAUNCHER_ICON, CUSTOM_WITH_APP_ICON, DECORATED_CUSTOM};
        }
    }
}
