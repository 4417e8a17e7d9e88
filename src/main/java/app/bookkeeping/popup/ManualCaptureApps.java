package app.bookkeeping.popup;

import com.tencent.mmkv.MMKV;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The apps the user picked for manual capture (the bubble shows over a listed app only while its entry is
 * enabled). Dart sends and reads a list of {packageName: String, enabled: bool}; it is kept as JSON in MMKV.
 */
public final class ManualCaptureApps {
    public static final String KEY = "manual_capture_apps";

    /**
     * Stores Dart's list; throws IllegalArgumentException for anything but a list of entries with a
     * non-empty packageName. Returns the store's write result.
     */
    public static boolean saveApps(Object dartArgs) {
        if (!(dartArgs instanceof List)) throw new IllegalArgumentException("Expected a list of apps");
        JSONArray array = new JSONArray();
        try {
            for (Object item : (List<?>) dartArgs) {
                Object packageName = item instanceof Map ? ((Map<?, ?>) item).get("packageName") : null;
                if (!(packageName instanceof String) || ((String) packageName).isEmpty()) {
                    throw new IllegalArgumentException("Each app needs a packageName");
                }
                Object enabled = ((Map<?, ?>) item).get("enabled");
                array.put(new JSONObject().put("packageName", packageName)
                        .put("enabled", !Boolean.FALSE.equals(enabled)));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return MMKV.defaultMMKV().encode(KEY, array.toString());
    }

    /** The stored list in the shape Dart sent; empty when nothing (or nothing readable) is stored. */
    public static List<Map<String, Object>> loadApps() {
        List<Map<String, Object>> apps = new ArrayList<>();
        String json = MMKV.defaultMMKV().decodeString(KEY, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                Map<String, Object> app = new HashMap<>();
                app.put("packageName", entry.getString("packageName"));
                app.put("enabled", entry.optBoolean("enabled", true));
                apps.add(app);
            }
        } catch (JSONException e) {
            apps.clear();
        }
        return apps;
    }

    public static Set<String> getAllPackages() {
        return packages(false);
    }

    public static Set<String> getEnabledPackages() {
        return packages(true);
    }

    private static Set<String> packages(boolean enabledOnly) {
        Set<String> packages = new LinkedHashSet<>();
        for (Map<String, Object> app : loadApps()) {
            if (!enabledOnly || Boolean.TRUE.equals(app.get("enabled"))) {
                packages.add((String) app.get("packageName"));
            }
        }
        return packages;
    }
}
