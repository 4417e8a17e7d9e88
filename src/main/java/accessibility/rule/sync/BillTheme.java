/*
 * Holds the bill screen's appearance and menu settings and builds them from a loosely typed map.
 * fromMap starts from the field defaults and overwrites a field only when its key holds a value of
 * the expected type, so missing or malformed entries keep the default. The derived tintTextColor
 * depends on tintColor being settled first, and applyTint later reuses that pair.
 * ALLOWED_BILL_MENU, built from DEFAULT_BILL_MENU, is the whitelist applied to billEditMenu.
 */
package accessibility.rule.sync;

import app.util.ColorUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillTheme {
    public static final int DEFAULT_TINT_COLOR = 0xFFFFA000;
    public static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;
    public static final List<String> DEFAULT_BILL_MENU = Collections.unmodifiableList(Arrays.asList(
            "fav", "time", "book", "cash", "payer", "member", "tag", "baoxiao", "invoice",
            "bnpl", "discount", "shouxufei", "more", "contact", "merchant", "item"
    ));
    /**
     * Must stay below DEFAULT_BILL_MENU: static fields initialize in source order, and
     * buildAllowedMenuItems reads that list, so swapping them would pass null into the
     * LinkedHashSet constructor during class loading.
     */
    public static final Set<String> ALLOWED_BILL_MENU = buildAllowedMenuItems();

    /**
     * Every default key plus picture, in insertion order and read-only, so picture is accepted in
     * billEditMenu without appearing in the default menu.
     */
    public static Set<String> buildAllowedMenuItems() {
        Set<String> keys = new LinkedHashSet<>(DEFAULT_BILL_MENU);
        keys.add("picture");
        return Collections.unmodifiableSet(keys);
    }

    @SerializedName("tintColor")
    public int tintColor = DEFAULT_TINT_COLOR;
    @SerializedName("tintTextColor")
    public int tintTextColor = DEFAULT_TEXT_COLOR;
    @SerializedName("themeMode")
    public String themeMode = "system";
    @SerializedName("visualStyle")
    public String visualStyle = "luminous";
    public int[] directoryColors = {
            0xFFF7AE97, 0xFFFDD093, 0xFF8DD5CA, 0xFFA7D3FB, 0xFFC2CADE, 0xFFF3C7C4, 0xFFE4EED0, 0xFFE4C6E4,
            0xFFB7DDF3, 0xFFF9D18A, 0xFFD1E4F5, 0xFFF1C5C9, 0xFFC2D4FC, 0xFFEBBCC8, 0xFFE8E79E, 0xFFDBC89D, 0xFFC9EBD7
    };
    @SerializedName("dialpad")
    public int dialpad = 1;

    @SerializedName("incomeColor")
    public int incomeColor = 0xFF009925;
    @SerializedName("payoutColor")
    public int payoutColor = 0xFFD50F25;
    @SerializedName("iconStyle")
    public int iconStyle = 0;
    @SerializedName("iconDecoration")
    public int iconDecoration = 0;
    @SerializedName("launcherIcon")
    public String launcherIcon;
    @SerializedName("jwt")
    public String jwt;
    @SerializedName("accessibilityRuleV3Api")
    public String accessibilityRuleV3Api;
    @SerializedName("accessibilityCategoryApi")
    public String accessibilityCategoryApi;
    @SerializedName("isVip")
    public boolean isVip = false;
    @SerializedName("notifyEnable")
    public boolean notifyEnable = true;
    @SerializedName("billEditMenu")
    public List<String> billEditMenu = new ArrayList<>(DEFAULT_BILL_MENU);
    @SerializedName("billMenuButtonHeight")
    public int billMenuButtonHeight = 26;
    @SerializedName("billMenuColor")
    public Integer billMenuColor;
    @SerializedName("billShowTime")
    public boolean billShowTime = true;

    /**
     * A null map yields an all-default instance; several keys read here differ from the serialized
     * names, namely is_vip, accessibility_rule_v3_api and accessibility_category_api.
     */
    public static BillTheme fromMap(Map<String, Object> map) {
        BillTheme billTheme = new BillTheme();
        if (map == null) return billTheme;

        // Only the exact string classic changes visualStyle; any other value leaves luminous.
        if ("classic".equals(map.get("visualStyle"))) {
            billTheme.visualStyle = "classic";
        }

        // Only a numeric 2 switches the dialpad; 2.7 also passes because intValue truncates, while
        // 3 or a string keeps 1.
        if (map.get("dialpad") instanceof Number && ((Number) map.get("dialpad")).intValue() == 2) {
            billTheme.dialpad = 2;
        }

        // colors are only taken when every entry is a number
        Object dc = map.get("directoryColors");
        if (dc instanceof List<?> list && !list.isEmpty()) {
            int[] arr = new int[list.size()];
            int i = 0;
            for (Object obj : list) {
                if (!(obj instanceof Number)) break;
                arr[i++] = ((Number) obj).intValue();
            }
            // The loop stops at the first non-number, leaving i short of the length, so a list
            // such as [1, "x", 3] keeps the default colors instead of a half-filled array; an
            // empty list is skipped before allocation.
            if (i == arr.length) billTheme.directoryColors = arr;
        }

        Object themeModeObj = map.get("themeMode");
        // Only light or dark are accepted; anything else stays system, which isDarkMode treats as
        // following the device.
        if ("light".equals(themeModeObj) || "dark".equals(themeModeObj)) {
            billTheme.themeMode = (String) themeModeObj;
        }

        if (map.containsKey("tintColor")) {
            Object v = map.get("tintColor");
            if (v instanceof Number) billTheme.tintColor = ((Number) v).intValue();
        }
        // The text color is recomputed from the final tint even when tintColor was absent; it must
        // run after the tint is read and before the explicit override below, which would otherwise
        // be overwritten.
        billTheme.tintTextColor = ColorUtils.contrastTextColor(billTheme.tintColor, 0.9f);

        // an explicit text color is only used when it is not fully transparent
        if (map.containsKey("tintTextColor")) {
            Object v = map.get("tintTextColor");
            // The top 8 bits are the alpha; >>> 24 isolates them unsigned, so 0x00FFFFFF is
            // rejected while 0x80000000 is kept.
            if (v instanceof Number n && n.intValue() >>> 24 != 0) billTheme.tintTextColor = n.intValue();
        }

        if (map.containsKey("incomeColor")) {
            Object v = map.get("incomeColor");
            if (v instanceof Number) billTheme.incomeColor = ((Number) v).intValue();
        }
        if (map.containsKey("payoutColor")) {
            Object v = map.get("payoutColor");
            if (v instanceof Number) billTheme.payoutColor = ((Number) v).intValue();
        }

        if (map.containsKey("iconStyle")) {
            Object v = map.get("iconStyle");
            if (v instanceof Number) billTheme.iconStyle = ((Number) v).intValue();
        }
        if (map.containsKey("iconDecoration")) {
            Object v = map.get("iconDecoration");
            if (v instanceof Number) billTheme.iconDecoration = ((Number) v).intValue();
        }

        if (map.containsKey("jwt")) {
            Object v = map.get("jwt");
            if (v instanceof String) billTheme.jwt = (String) v;
        }
        if (map.containsKey("accessibility_rule_v3_api")) {
            Object v = map.get("accessibility_rule_v3_api");
            if (v instanceof String) billTheme.accessibilityRuleV3Api = (String) v;
        }
        if (map.containsKey("accessibility_category_api")) {
            Object v = map.get("accessibility_category_api");
            if (v instanceof String) billTheme.accessibilityCategoryApi = (String) v;
        }
        if (map.containsKey("launcherIcon")) {
            Object v = map.get("launcherIcon");
            if (v instanceof String) billTheme.launcherIcon = (String) v;
        }
        if (map.containsKey("is_vip")) {
            Object v = map.get("is_vip");
            if (v instanceof Boolean) billTheme.isVip = (Boolean) v;
        }
        if (map.containsKey("notifyEnable")) {
            Object v = map.get("notifyEnable");
            if (v instanceof Boolean) billTheme.notifyEnable = (Boolean) v;
        }
        if (map.containsKey("billEditMenu")) {
            Object v = map.get("billEditMenu");
            // Items are trimmed, filtered against ALLOWED_BILL_MENU and deduplicated in first-seen
            // order, so [" tag", "tag", "foo", "picture"] becomes [tag, picture]; a list with no
            // valid entries yields an empty menu rather than the default.
            if (v instanceof List<?> list) {
                Set<String> menuItems = new LinkedHashSet<>();
                for (Object item : list) {
                    if (item instanceof String key) {
                        key = key.trim();
                        if (ALLOWED_BILL_MENU.contains(key)) menuItems.add(key);
                    }
                }
                billTheme.billEditMenu = new ArrayList<>(menuItems);
            }
        }
        if (map.containsKey("billMenuButtonHeight")) {
            Object v = map.get("billMenuButtonHeight");
            if (v instanceof Number) {
                // Clamped to 20..48, so 100 becomes 48 and 5 becomes 20.
                billTheme.billMenuButtonHeight = Math.max(20, Math.min(48, ((Number) v).intValue()));
            }
        }
        if (map.containsKey("billMenuColor")) {
            Object v = map.get("billMenuColor");
            if (v instanceof Number) billTheme.billMenuColor = ((Number) v).intValue();
        }
        if (map.containsKey("billShowTime")) {
            Object v = map.get("billShowTime");
            if (v instanceof Boolean) billTheme.billShowTime = (Boolean) v;
        }

        return billTheme;
    }

    /**
     * Any themeMode other than light or dark, including system or null, defers to the caller's
     * systemDark flag.
     */
    public boolean isDarkMode(boolean systemDark) {
        if ("light".equals(themeMode)) return false;
        if ("dark".equals(themeMode)) return true;
        return systemDark;
    }

    /**
     * Uses the same 0.9 minAlpha that fromMap used to derive tintTextColor.
     */
    public int textColorFor(int background) {
        return applyTint(background, 0.9f);
    }

    public int applyTint(int color, float minAlpha) {
        // Colors are compared on RGB only, so a translucent variant of the tint still gets the
        // stored tintTextColor, including an explicit override from fromMap; other backgrounds go
        // to ColorUtils.contrastTextColor with the given minAlpha.
        if ((color & 0x00FFFFFF) == (tintColor & 0x00FFFFFF)) return tintTextColor;
        return ColorUtils.contrastTextColor(color, minAlpha);
    }
}
