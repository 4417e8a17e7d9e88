package accessibility.rule.sync;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mmkv.MMKV;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.FileLogger;

/**
 * Keeps the accessibility rule set (V3) in step with the rule server and caches the last good copy in MMKV.
 * The server answers a GET on the configured URL (token sent as "Authorization: Bearer ...") with
 * {"version": label, "fields": {ruleId: rule, ...}, "ocr_flow_rules": {ruleId: rule, ...}} (second part optional).
 * A download is applied only when the whole set builds; otherwise the set in use stays and the status says why.
 */
public class AccessibilityRuleV3Sync<T> {
    public static final String KEY_RULES = "accessibility_rule_v3_json";
    public static final String KEY_STATUS = "accessibility_rule_v3_status";
    public static final String KEY_SOURCE = "accessibility_rule_v3_source";
    /** configure downloads again when the last download is older than this. */
    public static final long REFRESH_INTERVAL_MS = 6 * 60 * 60 * 1000L;
    public static final int TIMEOUT_MS = 15000;
    public static final Gson GSON = new Gson();

    public interface RuleCache<T> {
        T buildSnapshot(String source, Map<String, JsonObject> sources);

        T buildSnapshotWithOcr(String generalSource, Map<String, JsonObject> generalSources, Map<String, JsonObject> ocrSources);

        void apply(T snapshot);
    }

    public interface SyncCallback {
        void onResult(SyncResult result);
    }

    public static class SyncResult {
        public boolean success;
        public boolean changed;
        /** When the rules in use were downloaded (ms), null before the first good download. */
        public Long updatedAt;
        public int ruleCount;
        /** Error code: no_api, network, http_<status>, parse, invalid_rules: <why>; null on success. */
        public String reason;
        public long checkedAt;
    }

    public final MMKV kv;
    public final RuleCache<T> cache;
    public final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "rule-v3-sync"));

    public AccessibilityRuleV3Sync(MMKV kv, RuleCache<T> cache) {
        this.kv = kv;
        this.cache = cache;
    }

    /** Rebuilds the cached set and applies it; no network. */
    public void restoreSnapshot() {
        String json = kv.decodeString(KEY_RULES);
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            cache.apply(build(JsonParser.parseString(json).getAsJsonObject()));
        } catch (RuntimeException e) {
            FileLogger.getInstance().logException("缓存的 V3 规则无法恢复", e);
        }
    }

    /** Remembers the endpoint and downloads in the background when it changed, the last check failed or the copy is old. */
    public void configure(String api, String jwt) {
        if (api == null || api.isEmpty()) {
            return;
        }
        SyncResult status = currentStatus();
        boolean sameSource = api.equals(kv.decodeString(KEY_SOURCE));
        if (sameSource && status.success && status.checkedAt > 0 && System.currentTimeMillis() - status.checkedAt < REFRESH_INTERVAL_MS) {
            return;
        }
        refresh(api, jwt, result -> {
        });
    }

    public void refresh(String api, String jwt, SyncCallback callback) {
        worker.execute(() -> {
            SyncResult result = sync(api, jwt);
            kv.encode(KEY_STATUS, GSON.toJson(result));
            FileLogger.getInstance().logAsync("V3 规则同步: success=%s changed=%s count=%s reason=%s",
                    result.success, result.changed, result.ruleCount, result.reason);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }

    public SyncResult currentStatus() {
        String json = kv.decodeString(KEY_STATUS);
        SyncResult result = json == null ? null : GSON.fromJson(json, SyncResult.class);
        return result == null ? new SyncResult() : result;
    }

    public SyncResult sync(String api, String jwt) {
        SyncResult previous = currentStatus();
        SyncResult result = new SyncResult();
        result.updatedAt = previous.updatedAt;
        result.ruleCount = previous.ruleCount;
        result.checkedAt = System.currentTimeMillis();
        if (api == null || api.isEmpty()) {
            result.reason = "no_api";
            return result;
        }
        kv.encode(KEY_SOURCE, api);
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(api).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (jwt != null && !jwt.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + jwt);
            }
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    result.reason = "http_" + code;
                    return result;
                }
                body = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            result.reason = "network";
            return result;
        }
        JsonObject container;
        try {
            container = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            result.reason = "parse";
            return result;
        }
        T snapshot;
        try {
            snapshot = build(container);
        } catch (RuntimeException e) {
            result.reason = "invalid_rules: " + e.getMessage();
            return result;
        }
        String canonical = container.toString();
        result.success = true;
        result.changed = !canonical.equals(kv.decodeString(KEY_RULES));
        result.ruleCount = countRules(container);
        if (result.changed || previous.updatedAt == null) {
            result.updatedAt = result.checkedAt;
        }
        kv.encode(KEY_RULES, canonical);
        if (result.changed) {
            cache.apply(snapshot);
        }
        return result;
    }

    /** Throws on a bad container or a bad rule (RuleSet reports which). */
    public T build(JsonObject container) {
        String label = container.has("version") ? container.get("version").getAsString() : "";
        Map<String, JsonObject> fields = section(container, "fields");
        if (!container.has("ocr_flow_rules")) {
            return cache.buildSnapshot(label, fields);
        }
        return cache.buildSnapshotWithOcr(label, fields, section(container, "ocr_flow_rules"));
    }

    public static Map<String, JsonObject> section(JsonObject container, String name) {
        Map<String, JsonObject> rules = new LinkedHashMap<>();
        JsonElement element = container.get(name);
        if (element == null || element.isJsonNull()) {
            return rules;
        }
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException(name + " 必须是对象");
        }
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                throw new IllegalArgumentException(name + "." + entry.getKey() + " 必须是对象");
            }
            rules.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }
        return rules;
    }

    public static int countRules(JsonObject container) {
        int count = 0;
        for (String name : new String[]{"fields", "ocr_flow_rules"}) {
            JsonElement element = container.get(name);
            if (element != null && element.isJsonObject()) {
                count += element.getAsJsonObject().size();
            }
        }
        return count;
    }

    public static String read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
