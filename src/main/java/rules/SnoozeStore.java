/*
 * Keeps per-key snooze deadlines in a private SharedPreferences file, storing three entries per
 * key under prefixes: the end time, a rule name and a package name. computeSnoozeUntil turns a
 * preset duration key into an end time. applySnooze only extends a key that loadActiveEntries
 * already reports as active, then writes it through saveSnooze. Reads remove expired keys as a
 * side effect, and loadActiveEntries also fills missing names from a RuleSet. isSnoozed,
 * saveSnooze, clearSnooze, loadActiveEntries and applySnooze are synchronized on the instance.
 */
package rules;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class SnoozeStore {
    public static final String FIVE_MINUTES = "five_minutes";
    public static final String TEN_MINUTES = "ten_minutes";
    public static final String ONE_HOUR = "one_hour";
    public static final String TODAY = "today";

    /**
     * Also used as the name of the preferences file.
     */
    public static final String PROMPT_KEY = "accessibility_ocr_flow_prompt";
    public static final String SNOOZE_UNTIL_PREFIX = "snooze_until_";
    public static final String SNOOZE_RULE_NAME_PREFIX = "snooze_rule_name_";
    public static final String SNOOZE_PACKAGE_PREFIX = "snooze_package_";

    public final SharedPreferences prefs;

    /**
     * One active snooze as read from preferences; loadActiveEntries passes its names through
     * nonNull, so they are never null.
     */
    public static final class SnoozeEntry {
        public final String key;
        public final String ruleName;
        public final String packageName;
        public final long until;

        public SnoozeEntry(String key, String ruleName, String packageName, long until) {
            this.key = key;
            this.ruleName = ruleName;
            this.packageName = packageName;
            this.until = until;
        }

        public String getKey() {
            return key;
        }

        public String getRuleName() {
            return ruleName;
        }

        public String getPackageName() {
            return packageName;
        }

        public long getUntil() {
            return until;
        }
    }

    public SnoozeStore(Context context) {
        // Taking the application context keeps the store from holding a short-lived context.
        Context appCtx = context.getApplicationContext();
        this.prefs = appCtx.getSharedPreferences(PROMPT_KEY, Context.MODE_PRIVATE);
    }

    public static boolean isPresetDuration(String durationKey) {
        return FIVE_MINUTES.equals(durationKey)
                || TEN_MINUTES.equals(durationKey)
                || ONE_HOUR.equals(durationKey)
                || TODAY.equals(durationKey);
    }

    /**
     * Any unknown key returns 0, which saveSnooze ignores and applySnooze rejects; TODAY ends at
     * the next local midnight, e.g. now at 22:00 gives now plus two hours.
     */
    public static long computeSnoozeUntil(String key, long now, TimeZone zone) {
        long delay;
        if (FIVE_MINUTES.equals(key)) {
            delay = 5 * 60 * 1000L;
        } else if (TEN_MINUTES.equals(key)) {
            delay = 10 * 60 * 1000L;
        } else if (ONE_HOUR.equals(key)) {
            delay = 60 * 60 * 1000L;
        } else if (TODAY.equals(key)) {
            // A null zone falls back to the device default.
            delay = SnoozeHelper.millisUntilNextDay(now, zone == null ? TimeZone.getDefault() : zone);
        } else {
            return 0L;
        }
        return now + delay;
    }

    public synchronized boolean isSnoozed(String key, long now) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        // A missing key reads as 0 and reports not snoozed without writing; a stored time at or
        // before now is removed on the spot.
        long until = prefs.getLong(SNOOZE_UNTIL_PREFIX + key, 0L);
        if (until <= now) {
            if (until > 0L) {
                clearSnooze(key);
            }
            return false;
        }
        return true;
    }

    public synchronized void saveSnooze(String key, String ruleName, String packageName, long until) {
        if (key == null || key.isEmpty() || until <= 0L) {
            return;
        }
        // All three entries go through one editor; apply updates memory at once and writes to disk
        // in the background.
        prefs.edit()
                .putLong(SNOOZE_UNTIL_PREFIX + key, until)
                .putString(SNOOZE_RULE_NAME_PREFIX + key, nonNull(ruleName))
                .putString(SNOOZE_PACKAGE_PREFIX + key, nonNull(packageName))
                .apply();
    }

    public synchronized void clearSnooze(String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        prefs.edit()
                .remove(SNOOZE_UNTIL_PREFIX + key)
                .remove(SNOOZE_RULE_NAME_PREFIX + key)
                .remove(SNOOZE_PACKAGE_PREFIX + key)
                .apply();
    }

    /**
     * 加载并清理过期静默项保持新鲜。传入 RuleSet 时顺带把缺失的 rule/package 名称回填（持久化）。
     */
    public synchronized List<SnoozeEntry> loadActiveEntries(long now, RuleSet ruleSet) {
        Map<String, ?> all = prefs.getAll();
        List<SnoozeEntry> entries = new ArrayList<>();
        List<String> expiredKeys = new ArrayList<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String prefKey = entry.getKey();
            // Only end-time entries drive the scan; name and package are looked up by the key
            // suffix after the prefix.
            if (!prefKey.startsWith(SNOOZE_UNTIL_PREFIX)) {
                continue;
            }
            // Values of any other type under the prefix are skipped and left in place.
            if (!(entry.getValue() instanceof Number)) {
                continue;
            }
            String key = prefKey.substring(SNOOZE_UNTIL_PREFIX.length());
            long until = ((Number) entry.getValue()).longValue();
            // Expired keys are collected here and cleared only after the loop has read every
            // entry.
            if (key.isEmpty() || until <= now) {
                expiredKeys.add(key);
                continue;
            }
            String ruleName = prefs.getString(SNOOZE_RULE_NAME_PREFIX + key, "");
            String packageName = prefs.getString(SNOOZE_PACKAGE_PREFIX + key, "");
            RuleSet.RuleInfo info = ruleSet == null ? null : ruleSet.findRule(key);
            if (info != null) {
                // Stored names take priority; RuleSet values fill only empty or missing ones.
                if (ruleName == null || ruleName.isEmpty()) {
                    ruleName = info.name;
                }
                if (packageName == null || packageName.isEmpty()) {
                    packageName = info.packageName;
                }
            }
            SnoozeEntry snooze = new SnoozeEntry(key, nonNull(ruleName), nonNull(packageName), until);
            entries.add(snooze);
            // Whenever a rule is found, both names are written back, even if they were unchanged.
            if (info != null) {
                prefs.edit()
                        .putString(SNOOZE_RULE_NAME_PREFIX + key, snooze.ruleName)
                        .putString(SNOOZE_PACKAGE_PREFIX + key, snooze.packageName)
                        .apply();
            }
        }
        for (String expiredKey : expiredKeys) {
            clearSnooze(expiredKey);
        }
        // Sorted by end time, earliest first, with ties broken by key, so the order is stable
        // across calls.
        entries.sort(Comparator.<SnoozeEntry, Long>comparing(SnoozeEntry::getUntil)
                .thenComparing(SnoozeEntry::getKey));
        return entries;
    }

    public synchronized boolean applySnooze(String key, String durationKey, long now, TimeZone zone, RuleSet ruleSet) {
        // Only a key that is already active can be snoozed again; its stored names carry over.
        SnoozeEntry current = findEntry(key, now, ruleSet);
        if (current == null) {
            return false;
        }
        long until = computeSnoozeUntil(durationKey, now, zone);
        if (until <= now) {
            return false;
        }
        // The new end time replaces the old one even when it is earlier.
        saveSnooze(current.key, current.ruleName, current.packageName, until);
        return true;
    }

    public final SnoozeEntry findEntry(String key, long now, RuleSet ruleSet) {
        // Runs a full loadActiveEntries, so it also clears expired keys and fills names; returns
        // null when the key is absent or expired.
        for (SnoozeEntry entry : loadActiveEntries(now, ruleSet)) {
            if (entry.key.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    public static String nonNull(String value) {
        // Keeps stored and returned names as empty strings rather than null.
        return value == null ? "" : value;
    }
}
