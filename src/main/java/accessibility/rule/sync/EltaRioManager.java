/*
 * Process-wide singleton that holds the auto-bookkeeping state: the parsed config, a rule engine
 * fed by a rule-sync store, a map of the last category chosen per name, and a LiveData with the
 * bill being edited. initialize() starts MMKV, loads the cached config and restores the rule
 * snapshot, then calls initAccessibility only if the stored flag is set. initAccessibility reloads
 * config and rules, opens the database and merges category maps. trySaveBill validates and
 * normalizes the pending bill, enforces the trial limit, applies the discount and inserts with one
 * reconnect retry. Rule snapshots reach the engine through the store's callback, then an EventBus
 * event is posted.
 */
package accessibility.rule.sync;

import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.garmevan.mutongji.MyApplication;
import com.garmevan.mutongji.R;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;

import app.db.BillDatabase;

import ledger.BillBook;
import ledger.BillRecord;

import events.AppConfigChangedEvent;
import events.InvokeEvent;
import events.RulesUpdatedEvent;

import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;

import rules.RuleEngine;
import rules.RuleSet;

import app.util.EltaRioSound;
import app.util.CaptureExecutors;
import app.util.FileLogger;
import app.util.MiscUtils;
import app.util.OnceRunnable;
import app.util.TaskRunner;

public class EltaRioManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    public static volatile EltaRioManager instance;

    public RuleEngine getHelper() {
        return helper;
    }

    public final RuleEngine helper = new RuleEngine();
    // 用于记录上一次选择的分类, key: "type_category", value: tid
    public final Map<String, Integer> categoryIndex = new ConcurrentHashMap<>();
    public final Map<String, Long> timestamps = new ConcurrentHashMap<>();
    public BillTheme config = new BillTheme();
    // 不需要监听的应用包名
    public String debugTips = "";
    /**
     * Created lazily under a lock by getRuleStore; read it through that method rather than
     * directly, since it may still be null.
     */
    public AccessibilityRuleV3Sync<RuleSet> ruleStore;

    /**
     * Holds the bill under edit; trySaveBill reads it and mutates the same object in place, so
     * other observers see the cleared fields and the discounted amount.
     */
    public final MutableLiveData<BillRecord> billLiveData = new MutableLiveData<>();

    /**
     * Set once by initAccessibility and never reset here; loadRules does nothing while it is
     * false.
     */
    public boolean initialized = false;

    public static EltaRioManager getInstance() {
        if (instance == null) {
            synchronized (EltaRioManager.class) {
                if (instance == null) {
                    instance = new EltaRioManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null map yields an empty stored object. The "jwt" entry is dropped before persisting, so
     * the token lives only in memory and loadCachedConfig copies it back from the current config.
     * loadRules is a no-op until accessibility is initialized.
     */
    public void updateConfig(Map<String, Object> newConfig) {
        this.config = BillTheme.fromMap(newConfig);
        Map<String, Object> storedConfig = newConfig == null ? new HashMap<>() : new HashMap<>(newConfig);
        storedConfig.remove("jwt");
        MMKV.defaultMMKV().encode("app_config", MiscUtils.createGson().toJson(storedConfig));
        loadRules();
        EventBus.getDefault().post(new AppConfigChangedEvent());
    }

    public void setDisabledApps(String disabledApps) {
        this.debugTips = disabledApps;
    }

    public String getDisabledApps() {
        return this.debugTips;
    }

    public MutableLiveData<BillRecord> getBillLiveData() {
        return this.billLiveData;
    }

    public Map<String, Long> getTimestamps() {
        return timestamps;
    }

    /**
     * MMKV.initialize must run before any defaultMMKV() call, so it comes first. The rule snapshot
     * is restored even when accessibility stays off, so getStatus can report the last sync.
     */
    public void initialize() {
        MMKV.initialize(MyApplication.getAppContext());
        loadCachedConfig();
        MMKV kv = MMKV.defaultMMKV();
        getRuleStore(kv).restoreSnapshot();
        boolean autoEnableAccessibility = kv.decodeBool("accessibility_enable", false);
        if (autoEnableAccessibility) {
            initAccessibility(false);
        }
    }

    public void startAccessibility() {
        initAccessibility(false);
    }

    /**
     * Synchronized with a flag so repeated calls run the setup once; force=true repeats the whole
     * sequence.
     */
    public synchronized void initAccessibility(boolean force) {
        if (initialized && !force) {
            FileLogger.getInstance().logAsync("无障碍已初始化");
            return;
        }
        // Set before loadRules, because loadRules returns early while this flag is false.
        initialized = true;
        FileLogger.getInstance().logAsync("初始化无障碍, force=%s", force);

        // Config must be loaded before rules, since loadRules passes the config's rule API and jwt
        // to the store.
        this.loadCachedConfig();

        this.loadRules();

        this.debugTips = MMKV.defaultMMKV().decodeString("disable_apps", "");

        //尝试打开数据库
        openDatabaseSafely(null);

        // 安全读取MMKV中的categoryIndex
        categoryIndex.clear();
        // The legacy MMKV map is merged first and the database map second, so the database wins on
        // shared keys: legacy {"2_Food":5} with stored {"2_Food":7} leaves 7.
        String legacyCategoryMap = MMKV.defaultMMKV().decodeString("category_map", "");
        if (legacyCategoryMap != null && !legacyCategoryMap.isEmpty()) {
            Map<String, Integer> parsed = parseCategoryMap(legacyCategoryMap);
            if (parsed != null) {
                categoryIndex.putAll(parsed);
            }
        }

        String categoryMapMap = BillDatabase.getInstance().getKvValue("kv_auto_category_index");
        if (categoryMapMap != null && !categoryMapMap.isEmpty()) {
            Map<String, Integer> parsed = parseCategoryMap(categoryMapMap);
            if (parsed != null) {
                categoryIndex.putAll(parsed);
            }
        }
        // Migration step: once a legacy map existed, the merged map is written to the database and
        // the MMKV key is removed, so later inits read only the database.
        if (legacyCategoryMap != null && !legacyCategoryMap.isEmpty()) {
            BillDatabase.getInstance().saveKv("kv_auto_category_index", MiscUtils.createGson().toJson(categoryIndex));
            MMKV.defaultMMKV().remove("category_map");
        }
    }

    /**
     * Returns an empty string on success, otherwise a user-facing message. The checks run in order
     * and the first failure is returned, before any field of the bill is changed.
     */
    public String trySaveBill(String category, String accountName) {
        boolean typeChanged = false;
        BillRecord bill = billLiveData.getValue();
        if (bill == null) {
            FileLogger.getInstance().logAsync("trySaveBill: bill is null");
            return "账单数据为空";
        }
        FileLogger.getInstance().logAsync(String.format(Locale.getDefault(), "trySaveBill: bid=%d, amount=%.2f, tid=%d, income=%d",
                bill.bid != null ? bill.bid : -1, bill.amount != null ? bill.amount : 0.0, bill.tid != null ? bill.tid : -1, bill.income));
        BillBook billBook = null;
        if (bill.bid != null) {
            billBook = BillDatabase.getInstance().getBillBook(bill.bid);
        }
        // If the book lookup failed while the database is closed, reopen it from the stored path
        // and look the book up once more.
        if (bill.bid != null && billBook == null && !BillDatabase.getInstance().isOpen()) {
            openDatabaseSafely(null);
            billBook = BillDatabase.getInstance().getBillBook(bill.bid);
        }
        if (billBook != null) {
            bill.sBid = billBook.sBid;
        }
        if (bill.bid == null) {
            FileLogger.getInstance().logAsync("trySaveBill: 无效账本");
            return "无效账本";
        } else if (billBook == null) {
            String msg = !BillDatabase.getInstance().isOpen() ? "记账失败，请打开APP后重试" : "无效账本";
            FileLogger.getInstance().logAsync("trySaveBill: 账本不存在或数据库未打开");
            return msg;
        } else if (bill.amount == null) {
            FileLogger.getInstance().logAsync("trySaveBill: 未识别到金额");
            return "未识别到金额";
        } else if (bill.tid == null || bill.tid <= 0) {
            FileLogger.getInstance().logAsync("trySaveBill: 未选择分类");
            return "请选择分类";
        } else if (billBook.isPrimaryBook() && bill.income == 3) {
            return "AA账本不支持记录转账账单";
        } else if (bill.income == 3 && Objects.equals(bill.cid, bill.toCid)) {
            String msg;
            if (bill.cid == null) {
                msg = "请选择转入或转出账户";
            } else {
                msg = "转入转出不能是同一个账户";
            }
            FileLogger.getInstance().logAsync("trySaveBill: 转账账户错误");
            return msg;
        } else if (billBook.isPrimaryBook() && (bill.getMemberCount() == null && Splitter.fromJson(bill.members) == null)) {
            return "AA账本中成员为必选项";
        } else if (billBook.isPrimaryBook() && parsePositiveInt(bill.payer) == null) {
            return bill.income == 1 ? "AA账本中收款人为必选项" : "AA账本中付款人为必选项";
        } else if ((bill.contact != null)
                && BillDatabase.getInstance().isOpen()
                && !BillDatabase.getInstance().supportsBillContact()) {
            return "请先打开APP完成数据库升级";
        }
        // Books with a sync id drop contact, merchant and reimbursement before insert.
        if (billBook.hasSyncId()) {
            bill.contact = null;
            bill.merchantId = null;
            bill.canReimbursement = null;
        }
        if (bill.income != 3) {
            bill.toCid = null;
        }
        // Transfers keep toCid but drop member, payer, contact and statistics fields; other bills
        // drop toCid, record the category under accountName when non-empty (else category), and
        // income 1 also drops reimbursement.
        if (bill.income == 3) {
            bill.canReimbursement = null;
            bill.members = null;
            bill.payer = null;
            bill.contact = null;
            bill.merchantId = null;
            bill.noStatistics = null;
            bill.excludeBudget = null;
        } else {
            if (accountName != null && !accountName.isEmpty()) {
                recordCategory(accountName, bill.income, bill.tid);
            } else {
                recordCategory(category, bill.income, bill.tid);
            }

            if (bill.income == 1) {
                bill.canReimbursement = null;
            }
        }

        // Non-VIP users may save while the auto-bill count is 0 to 9; 10 or more, or a negative
        // count, blocks saving.
        int count = BillDatabase.getInstance().countAutoBills();
        if (!EltaRioManager.getInstance().getConfig().isVip && (count < 0 || count >= 10)) {
            FileLogger.getInstance().logAsync("trySaveBill: 体验次数已用完, count=" + count);
            return "自动记账体验次数已用完";
        }

        bill.isAuto = 1;
        // unsync is marked only when the book supplied a non-empty sBid.
        if (bill.sBid != null && !bill.sBid.isEmpty()) {
            bill.unsync = 1;
        }
        Double amount = bill.amount;
        // Bills with payments must have a valid allocation, and the discount is applied only to
        // bills without payments.
        if (bill.hasPayments() && !SplitItem.isValidAllocation(bill)) {
            return MyApplication.getAppContext().getString(R.string.z0);
        }
        if (!bill.hasPayments() && bill.discount != null && bill.discount > 0) {
            // Amount 50 with discount 8 stores 42; a discount of 60 is rejected; a discount equal
            // to the amount stores 0.
            if ((bill.amount - bill.discount) < 0) {
                FileLogger.getInstance().logAsync("trySaveBill: 优惠金额大于账单金额");
                return "优惠金额不能大于账单金额";
            }
            typeChanged = true;
            bill.amount = bill.amount - bill.discount;
        }
        // The original amount is restored if the insert throws or returns a non-positive id, so a
        // later attempt on the same LiveData bill does not subtract the discount twice.
        long rid;
        try {
            rid = insertBillWithRetry(bill);
        } catch (Throwable e) {
            if (typeChanged) {
                bill.amount = amount;
            }
            throw e;
        }

        if (typeChanged && rid <= 0) {
            bill.amount = amount; // 修复后的金额数据，重试失败，重试成功不恢复
        }

        // On success a toast is shown, an "auto_inserted" event carries the new id, and a sound is
        // played.
        if (rid > 0) {
            FileLogger.getInstance().logAsync("trySaveBill: 保存成功, rid=" + rid);
            Toast.makeText(MyApplication.getAppContext(), "记账完成", Toast.LENGTH_SHORT).show();
            EventBus.getDefault().post(new InvokeEvent("auto_inserted", rid));
            EltaRioSound.playDeferred();
            return "";
        } else {
            String msg = getSaveFailureTip();
            FileLogger.getInstance().logAsync("trySaveBill: 保存失败，重试后仍未成功, tip=%s", msg);
            return msg;
        }
    }

    /**
     * Retries once and only when a non-empty db_path is stored: close, wait 150 ms, reopen from
     * that path, insert again. A close failure is logged and the retry still runs.
     */
    public final long insertBillWithRetry(BillRecord bill) {
        FileLogger.getInstance().logAsync("trySaveBill: 开始插入账单到数据库");
        long rid = BillDatabase.getInstance().insertBill(bill);
        FileLogger.getInstance().logAsync("trySaveBill: insertBill 返回 rid=" + rid);
        if (rid > 0) {
            return rid;
        }

        String dbPath = MMKV.defaultMMKV().decodeString("db_path");
        if (dbPath == null || dbPath.isEmpty()) {
            FileLogger.getInstance().logAsync("trySaveBill: 保存失败，db_path 为空，不重试");
            return rid;
        }

        FileLogger.getInstance().logAsync("trySaveBill: 首次插入失败，尝试重连数据库后重试, dbOpen=%s, path=%s", BillDatabase.getInstance().isOpen(), dbPath);
        try {
            BillDatabase.getInstance().closeDatabase();
        } catch (Exception e) {
            FileLogger.getInstance().logException("trySaveBill: close 异常", e);
        }

        try {
            Thread.sleep(150);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag and carries on with the retry.
            Thread.currentThread().interrupt();
        }

        openDatabaseSafely(dbPath);
        long retryRid = BillDatabase.getInstance().insertBill(bill);
        FileLogger.getInstance().logAsync("trySaveBill: 重试后 insertBill 返回 rid=" + retryRid);
        return retryRid;
    }

    /**
     * The tip depends on whether a path is stored and the database is open after the retry.
     */
    public final String getSaveFailureTip() {
        String dbPath = MMKV.defaultMMKV().decodeString("db_path");
        if (dbPath == null || dbPath.isEmpty() || !BillDatabase.getInstance().isOpen()) {
            return "记账失败，请打开APP后重试";
        }
        return "记账失败，请重新打开App后重试";
    }

    /**
     * The stored JSON has no jwt, so the token from the current in-memory config is copied onto
     * the loaded one. On a parse error the previous config stays in place.
     */
    public void loadCachedConfig() {
        FileLogger.getInstance().logAsync("init config");
        if (MMKV.defaultMMKV().containsKey("app_config")) {
            String storedConfigJson = MMKV.defaultMMKV().decodeString("app_config");
            if (storedConfigJson != null) {
                try {
                    String previousJwt = this.config == null ? null : this.config.jwt;
                    BillTheme loadedConfig = BillTheme.fromMap(MiscUtils.createGson().fromJson(storedConfigJson, new TypeToken<Map<String, Object>>() {
                    }.getType()));
                    loadedConfig.jwt = previousJwt;
                    this.config = loadedConfig;
                    FileLogger.getInstance().logAsync("已加载本地原生配置");
                } catch (Exception e) {
                    FileLogger.getInstance().logException("loadCachedConfig", e);
                }
            }
        }
    }

    /**
     * Swallows and logs any failure, so callers continue with a closed database.
     */
    public void openDatabaseSafely(String dbPath) {
        try {
            openDatabase(dbPath);
        } catch (Exception e) {
            FileLogger.getInstance().logException("openDB", e);
        }
    }

    /**
     * A non-empty path is saved to MMKV before use; otherwise the stored path is used, and nothing
     * opens when neither exists.
     */
    public void openDatabase(String dbPath) {
        if (dbPath != null && !dbPath.isEmpty()) {
            // 保存db_path，确保后续操作可用
            MMKV.defaultMMKV().encode("db_path", dbPath);
        } else {
            dbPath = MMKV.defaultMMKV().decodeString("db_path");
        }
        if (dbPath != null && !dbPath.isEmpty()) {
            BillDatabase.getInstance().openDatabase(dbPath);
            FileLogger.getInstance().logAsync("openDB: 数据库已打开, path=%s", dbPath);
        }
    }

    /**
     * Trims before parsing: " 3 " gives 3, while "0", "-2" or non-numeric text give null.
     */
    public final Integer parsePositiveInt(String value) {
        if (value == null) {
            return null;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed > 0 ? parsed : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Restores the persisted snapshot first, then hands the store the current rule API and jwt.
     */
    public final void loadRules() {
        if (!initialized || this.config == null) {
            return;
        }
        MMKV kv = MMKV.defaultMMKV();

        FileLogger.getInstance().logAsync("加载规则");
        AccessibilityRuleV3Sync<RuleSet> store = getRuleStore(kv);
        store.restoreSnapshot();
        store.configure(this.config.accessibilityRuleV3Api, this.config.jwt);
    }

    /**
     * The kv argument matters only on the first call, when the store is created; later calls
     * return the existing one.
     */
    public final synchronized AccessibilityRuleV3Sync<RuleSet> getRuleStore(MMKV kv) {
        if (ruleStore == null) {
            ruleStore = new AccessibilityRuleV3Sync<RuleSet>(kv, new AccessibilityRuleV3Sync.RuleCache<RuleSet>() {
                @Override
                public RuleSet buildSnapshot(String source, Map<String, JsonObject> sources) {
                    return RuleSet.parse(source, sources);
                }

                @Override
                public RuleSet buildSnapshotWithOcr(String generalSource, Map<String, JsonObject> generalSources, Map<String, JsonObject> ocrSources) {
                    return RuleSet.parseSections(generalSource, generalSources, ocrSources);
                }

                // Snapshots are applied via TaskRunner.sendNotification, which receives a factory
                // that builds a single-run task for a given millis value.
                @Override
                public void apply(RuleSet snapshot) {
                    TaskRunner.sendNotification(millis -> buildRefresh(snapshot, millis));
                }

                public final CaptureExecutors.KeyedTask buildRefresh(RuleSet snapshot, long millis) {
                    return new OnceRunnable(() -> onRulesChanged(snapshot, millis));
                }

                // Passes the snapshot and millis to the engine's resetIfNewer, then posts
                // RulesUpdatedEvent.
                public final void onRulesChanged(RuleSet snapshot, long millis) {
                    helperOf(EltaRioManager.this).resetIfNewer(snapshot, millis);
                    EventBus.getDefault().post(new RulesUpdatedEvent());
                }
            });
        }
        return ruleStore;
    }

    /**
     * Static accessor used by the anonymous callback to reach this manager's engine.
     */
    public static RuleEngine helperOf(EltaRioManager manager) {
        return manager.helper;
    }

    /**
     * With no config, null API and jwt are passed; the outcome arrives through the callback.
     */
    public void queryRules(AccessibilityRuleV3Sync.SyncCallback callback) {
        AccessibilityRuleV3Sync<RuleSet> store = getRuleStore(MMKV.defaultMMKV());
        store.refresh(
                this.config == null ? null : this.config.accessibilityRuleV3Api,
                this.config == null ? null : this.config.jwt,
                callback
        );
    }

    /**
     * Renames fields for the caller: changed becomes "updated" and reason becomes "errorCode".
     */
    public Map<String, Object> resultToMap(AccessibilityRuleV3Sync.SyncResult result) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("success", result.success);
        payload.put("updated", result.changed);
        payload.put("updatedAt", result.updatedAt);
        payload.put("ruleCount", result.ruleCount);
        payload.put("errorCode", result.reason);
        return payload;
    }

    public Map<String, Object> getStatus() {
        return resultToMap(getRuleStore(MMKV.defaultMMKV()).currentStatus());
    }

    public BillTheme getConfig() {
        return this.config;
    }

    public Map<String, Integer> getCategoryIndex() {
        return this.categoryIndex;
    }

    /**
     * Keys are incomeType + "_" + name, so income 2 and "Lunch" give "2_Lunch"; null or empty
     * names are ignored. The whole map is saved after each put.
     */
    public void recordCategory(String categoryName, int incomeType, int categoryId) {
        if (categoryName != null && !categoryName.isEmpty()) {
            categoryIndex.put(incomeType + "_" + categoryName, categoryId);
            BillDatabase.getInstance().saveKv("kv_auto_category_index", MiscUtils.createGson().toJson(categoryIndex));
        }
    }

    /**
     * Returns null for malformed JSON; callers skip null results.
     */
    public Map<String, Integer> parseCategoryMap(String raw) {
        try {
            Type type = new TypeToken<Map<String, Integer>>() {
            }.getType();
            return MiscUtils.createGson().fromJson(raw, type);
        } catch (Exception e) {
            return null;
        }
    }

    public void closeDB() {
        BillDatabase.getInstance().closeDatabase();
    }

    /**
     * Removes every key mapped to the given category id and saves the map only when at least one
     * entry was removed.
     */
    public void removeCategoryByValue(final int valueToRemove) {
        boolean removed = categoryIndex.entrySet().removeIf(entry -> Objects.equals(entry.getValue(), valueToRemove));
        if (removed) {
            BillDatabase.getInstance().saveKv("kv_auto_category_index", MiscUtils.createGson().toJson(categoryIndex));
        }
    }
}
