/*
 * Turns the text fields and extras captured by a matched rule into a bill draft and asks a
 * floating popup service to show it. The constructor copies its inputs, computes a fingerprint and
 * records the event time and the current pause generation. A worker calls run, which checks that
 * generation and the popup gate, parses amount, date, direction, remark and discount, and resolves
 * accounts, ledger book and category. It then posts claimAndShow to the main thread, which
 * re-checks the generation before showPopup opens the gate and starts the service. Each outcome is
 * written through logStage and reject under one trace id, together with the event's age.
 */
package eltario;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garmevan.mutongji.MyApplication;
import com.garmevan.mutongji.services.FloatingMenuService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiPredicate;

import accessibility.rule.sync.EltaRioManager;
import accessibility.rule.sync.BillTagResolver;
import accessibility.rule.sync.CategoryFilters;

import app.db.BillDatabase;

import app.bookkeeping.popup.BillPopupGate;
import app.bookkeeping.popup.FingerprintUtil;
import app.bookkeeping.popup.RecognitionPauseState;

import app.util.FileLogger;
import app.util.MiscUtils;

import ledger.Account;
import ledger.BillBook;
import ledger.BillType;

public class BillRecognitionTask implements Runnable {
    /**
     * Private copy of the caller's map, so later changes to the caller's map do not reach this
     * task. run reads amount, date, remark, discount, account, to_account, category and shop from
     * it.
     */
    public final Map<String, String> textFields;
    /**
     * Private copy that run consults as a fallback for income, remark, discount, account and
     * to_account when the text fields lack them.
     */
    public final Map<String, Object> extras;
    /**
     * Key derived from the package name and the copied maps. The popup gate uses it both for
     * getBlockReason and for open.
     */
    public final String fingerprint;

    /**
     * Uses the parsed date's epoch millis, or currentTimeMillis when no date was parsed, and
     * returns the predicate's answer. For example, a null date, amount 12.5 and now 1000 gives
     * exists.test(1000L, 12.5).
     */
    public static boolean matchesTimestamp(
            Date parsedDate,
            double amount,
            long currentTimeMillis,
            BiPredicate<Long, Double> exists
    ) {
        long time = parsedDate != null ? parsedDate.getTime() : currentTimeMillis;
        return exists.test(time, amount);
    }
    public final String ruleName;
    /**
     * A fresh random id for each task. It appears in every log line and in the intent, so
     * popup-side events can be matched to this parse.
     */
    public final String traceId = UUID.randomUUID().toString();
    public final String packageName;

    public String getTraceId() {
        return traceId;
    }

    /**
     * Measured on the elapsedRealtime clock, not wall time. Gate checks and age logging compare it
     * with elapsedRealtime.
     */
    public final long eventTimeMs;

    /**
     * Snapshot of the pause generation taken when the task is built. run and claimAndShow compare
     * it with the current generation, so a pause after queueing makes the task stale.
     */
    public final long generation;

    /**
     * Never null, and not modifiable through this field.
     */
    public final List<String> categoryIds;

    public BillRecognitionTask(Map<String, String> textFields, Map<String, Object> extras) {
        // Delegates with no category ids, empty package and rule names, and the current
        // elapsedRealtime as event time.
        this(textFields, extras, Collections.emptyList());
    }

    public BillRecognitionTask(
            Map<String, String> textFields,
            Map<String, Object> extras,
            List<String> categoryIds
    ) {
        this(textFields, extras, categoryIds, "", "", SystemClock.elapsedRealtime());
    }

    public BillRecognitionTask(
            Map<String, String> textFields,
            Map<String, Object> extras,
            List<String> categoryIds,
            String packageName,
            String ruleName,
            long eventTimeMs
    ) {
        // Reads the generation at construction rather than at run time. That is what lets a later
        // pause invalidate tasks that are already queued.
        this(
                textFields,
                extras,
                categoryIds,
                packageName,
                ruleName,
                eventTimeMs,
                RecognitionPauseState.getInstance().getGeneration()
        );
    }

    public BillRecognitionTask(
            Map<String, String> textFields,
            Map<String, Object> extras,
            List<String> categoryIds,
            String packageName,
            String ruleName,
            long eventTimeMs,
            long generation
    ) {
        // The fingerprint is computed from these copies, so it matches the data run will actually
        // parse.
        this.textFields = new HashMap<>(textFields);
        this.extras = new HashMap<>(extras);
        this.fingerprint = FingerprintUtil.computeFingerprint(
                packageName,
                this.textFields,
                this.extras
        );
        this.ruleName = ruleName;
        this.packageName = packageName;
        // A non-positive event time is replaced by now, so the logged age starts near zero instead
        // of a huge value.
        this.eventTimeMs = eventTimeMs > 0 ? eventTimeMs : SystemClock.elapsedRealtime();
        this.generation = generation;
        // A null list becomes empty. Otherwise a snapshot is taken, so the caller's list can
        // change without affecting the task.
        this.categoryIds = categoryIds == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(categoryIds));
        // Logs every constructed task, including ones that later stop at a gate or a parse check.
        logStage("matched", "ready_to_parse");
    }

    /**
     * Runs inside runIfCurrent on the main thread. The popup is launched only after the gate hands
     * out a non-zero token for this fingerprint.
     */
    public final void showPopup(
            Map m,
            boolean billExist,
            String requestId,
            int type,
            Integer bid,
            List categoryIds,
            List categoryTypes
    ) {
        // Declared outside the try so the catch block can reset whatever token open returned
        // before a failure.
        long token = 0L;
        try {
            final Context context = MyApplication.getAppContext();
            token = BillPopupGate.INSTANCE.open(
                    fingerprint,
                    eventTimeMs,
                    SystemClock.elapsedRealtime()
            );
            // A zero token means the gate refused. Its reason is fetched and logged through
            // reject, and no intent is built.
            if (token == 0L) {
                reject(BillPopupGate.INSTANCE.getBlockReason(
                        fingerprint,
                        eventTimeMs,
                        SystemClock.elapsedRealtime()
                ));
                return;
            }
            Intent intent = new Intent(context, FloatingMenuService.class);
            intent.putExtra("automaticBillPopupToken", token);
            intent.putExtra("automaticBillTraceId", traceId);
            intent.putExtra("automaticBillEventAt", eventTimeMs);
            intent.putExtra("automaticRecognitionGeneration", generation);
            // Copies only String, Long, Integer, Boolean, Double and Float values. Null and other
            // values are skipped, so a null tid or categoryRequestId from run simply has no extra.
            for (Map.Entry<String, Object> e : ((Map<String, Object>) m).entrySet()) {
                String key = e.getKey();
                Object value = e.getValue();
                if (value instanceof String) {
                    intent.putExtra(key, (String) value);
                } else if (value instanceof Long) {
                    intent.putExtra(key, (Long) value);
                } else if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else if (value instanceof Double) {
                    intent.putExtra(key, (Double) value);
                } else if (value instanceof Float) {
                    intent.putExtra(key, (Float) value);
                }
            }
            // run passes categoryAiRequestCreated here, so a category request is registered only
            // when run created an id for one.
            if (billExist) {
                FloatingMenuService.registerCategoryRequest(requestId, type, bid, categoryIds, categoryTypes);
            }
            // A null result from startService is turned into an exception. The inner catch cancels
            // the registered request and rethrows, so the outer catch also logs and resets the
            // gate token.
            try {
                logStage("service_requested", "dispatch");
                if (context.startService(intent) == null) {
                    throw new IllegalStateException("Popup service unavailable");
                }
            } catch (RuntimeException startFailure) {
                FloatingMenuService.cancelCategoryRequest(requestId);
                throw startFailure;
            }
        } catch (RuntimeException e) {
            logStage("not_shown", "service_start_exception_" + e.getClass().getSimpleName());
            BillPopupGate.INSTANCE.reset(token);
            FloatingMenuService.cancelCategoryRequest(requestId);
            FileLogger.getInstance().logDebug("启动记账弹窗失败 type=%s", e.getClass().getSimpleName());
        }

    }

    /**
     * The popup is shown at most once per call, and only if the generation captured at
     * construction is still current when this runs on the main thread.
     */
    public final void claimAndShow(
            Map shouldShow,
            boolean billExist,
            String requestId,
            int type,
            Integer bid,
            List categoryIds,
            List categoryTypes
    ) {
        // showPopup is handed to runIfCurrent together with this task's generation. A false result is
        // logged as a paused or stale rejection.
        boolean accepted = RecognitionPauseState.getInstance().runIfCurrent(
                generation,
                () -> showPopup(
                        shouldShow,
                        billExist,
                        requestId,
                        type,
                        bid,
                        categoryIds,
                        categoryTypes
                )
        );
        // Covers a pause or a generation change between run and this main-thread callback.
        if (!accepted) {
            reject("recognition_paused_or_stale");
        }
    }

    public final void logStage(String status, String reason) {
        // The age is clamped to zero, so a clock oddity never logs a negative age.
        long ageMs = Math.max(0L, SystemClock.elapsedRealtime() - eventTimeMs);
        FileLogger.getInstance().logDebug(
                "自动记账弹窗链路 trace=%s package=%s rule=%s stage=%s reason=%s eventAgeMs=%d",
                traceId,
                packageName,
                ruleName,
                status,
                reason,
                ageMs
        );
    }

    public final void reject(String reason) {
        // A null reason is logged as claim_rejected in the stage line, while the second line
        // records the raw value.
        logStage("not_shown", reason == null ? "claim_rejected" : reason);
        FileLogger.getInstance().logDebug(
                "自动记账弹窗拦截 reason=%s rule=%s eventAgeMs=%d",
                reason,
                ruleName,
                Math.max(0L, SystemClock.elapsedRealtime() - eventTimeMs)
        );
    }

    /**
     * Builds a JSON snapshot of the draft for the log. Any failure is swallowed, so logging can
     * never stop run from posting the popup.
     */
    public final void logResolvedFields(
            Map<String, Object> resolvedFields,
            String account,
            String toAccount,
            boolean categoryAiRequestCreated
    ) {
        try {
            org.json.JSONObject fields = new org.json.JSONObject();
            for (Map.Entry<String, Object> entry : resolvedFields.entrySet()) {
                // The request id is omitted, and its existence is reported separately as
                // aiCategoryPending.
                if ("categoryRequestId".equals(entry.getKey())) {
                    continue;
                }
                fields.put(
                        entry.getKey(),
                        entry.getValue() == null ? org.json.JSONObject.NULL : entry.getValue()
                );
            }
            fields.put("account", account == null ? org.json.JSONObject.NULL : account);
            fields.put("to_account", toAccount == null ? org.json.JSONObject.NULL : toAccount);
            // run leaves date out of the map when no date was parsed, so it is added as NULL to
            // keep the logged shape stable.
            if (!resolvedFields.containsKey("date")) {
                fields.put("date", org.json.JSONObject.NULL);
            }
            FileLogger.getInstance().logAsync(
                    "账单字段转换结果 trace=%s stage=parsed package=%s rule=%s resolvedFields=%s aiCategoryPending=%s",
                    traceId,
                    packageName,
                    ruleName,
                    fields.toString(),
                    categoryAiRequestCreated
            );
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void run() {
        try {
            // 执行时检查识别是否已暂停或过期
            if (!RecognitionPauseState.getInstance().isGenerationCurrent(generation)) {
                reject("recognition_paused_or_stale");
                return;
            }
            // This checks the gate before any parsing, sparing the database work when a popup for
            // this fingerprint is already blocked. showPopup still has to obtain a token later.
            String blockReason = BillPopupGate.INSTANCE.getBlockReason(
                    fingerprint,
                    eventTimeMs,
                    SystemClock.elapsedRealtime()
            );
            if (blockReason != null) {
                reject(blockReason);
                return;
            }

            // 解析金额字段（必须步骤）
            Double amount = MiscUtils.parseFirstNumber(textFields.get("amount"));
            // An unparseable amount ends the task with nothing posted. Every later step depends on
            // the amount.
            if (amount == null) {
                logStage("not_shown", "invalid_amount");
                FileLogger.getInstance().logDebug("金额字段解析失败");
                return;
            }

            // The date is parsed only when the field exists. Without one, the duplicate check uses
            // the current time.
            Date parsedDate = textFields.containsKey("date")
                    ? MiscUtils.parseDate(textFields.get("date"))
                    : null;
            boolean billExist = matchesTimestamp(
                    parsedDate,
                    amount,
                    System.currentTimeMillis(),
                    BillDatabase.getInstance()::billExists
            );

            // Direction code: 2 by default, 1 when the raw amount text has a plus sign, otherwise
            // the numeric income extra. For example, amount "+35.00" gives 1 whatever the extras
            // say. A matched target account later changes it to 3.
            int income = 2;
            String amountStr = textFields.get("amount");
            if (amountStr != null && amountStr.contains("+")) {
                income = 1;
            } else {
                Object incomeExtra = extras.get("income");
                if (incomeExtra instanceof Number) {
                    income = ((Number) incomeExtra).intValue();
                }
            }

            // 备注字段
            String remark = null;
            // When this setting is "1" the remark stays null. Otherwise a non-empty text field
            // wins, then the remark extra, then the raw field, which may be empty or null.
            if (!"1".equals(BillDatabase.getInstance().getKvValue("kv_auto_ignore_remark"))) {
                String rawRemark = textFields.get("remark");
                if (rawRemark != null && !rawRemark.isEmpty()) {
                    remark = rawRemark;
                } else if (extras.containsKey("remark")) {
                    remark = (String) extras.get("remark");
                } else {
                    remark = rawRemark;
                }
            }

            // 优惠字段（可选）
            String discountStr = Optional.ofNullable(textFields.get("discount"))
                    .orElse((String) extras.get("discount"));
            Double discount = (discountStr != null)
                    ? MiscUtils.parseFirstNumber(discountStr)
                    : null;

            // === 账户匹配逻辑 ===
            String accountName = null;
            // Same precedence as remark: a non-empty text field, then the extra, then the raw
            // value.
            String accountRaw = textFields.get("account");
            if (accountRaw != null && !accountRaw.isEmpty()) {
                accountName = accountRaw;
            } else if (extras.containsKey("account")) {
                accountName = (String) extras.get("account");
            } else {
                accountName = accountRaw;
            }

            // 获取默认账本ID
            Integer defaultBid = null;
            BillBook defaultBook = null;
            // A non-numeric setting is ignored. A missing or deleted book also clears the stored
            // setting, so later tasks skip the lookup.
            String defaultBidStr = BillDatabase.getInstance().getKvValue("kv_auto_def_bid");
            if (defaultBidStr != null) {
                try {
                    defaultBid = Integer.parseInt(defaultBidStr);
                } catch (Exception ignored) {
                    defaultBid = null;
                }
                if (defaultBid != null) {
                    try {
                        defaultBook = BillDatabase.getInstance().getBillBook(defaultBid);
                        // 默认账本不存在或已删除时清除该设置
                        if (defaultBook == null || defaultBook.del != null) {
                            defaultBid = null;
                            BillDatabase.getInstance().saveKv("kv_auto_def_bid", null);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            Integer cid = null;
            String fromAccountSyncId = null;
            Integer bid = defaultBid;

            if (accountName != null) {
                // Searches the default book first, then all books. If both fail and the extra
                // holds a different name, that name is tried the same way.
                Account account = BillDatabase.getInstance().searchCash(accountName, bid);
                if (account == null && bid != null) {
                    account = BillDatabase.getInstance().searchCash(accountName, null);
                }
                if (account == null && extras.containsKey("account")
                        && !accountName.equals(extras.get("account"))) {
                    accountName = (String) extras.get("account");
                    account = BillDatabase.getInstance().searchCash(accountName, bid);
                    if (account == null && bid != null) {
                        account = BillDatabase.getInstance().searchCash(accountName, null);
                    }
                }
                if (account != null) {
                    cid = account.cid;
                    // An account tied to a synced book moves the bill into that book. When that
                    // book is not found locally, the account id is dropped. An unsynced account
                    // under a synced default book clears bid, which later becomes 1.
                    if (!TextUtils.isEmpty(account.sBid)) {
                        BillBook fromBook = BillDatabase.getInstance().getBillBookBySid(account.sBid);
                        if (fromBook != null) {
                            bid = fromBook.bid;
                            fromAccountSyncId = account.sBid;
                            defaultBook = fromBook;
                        } else {
                            cid = null;
                        }
                    } else if (defaultBook != null && defaultBook.hasSyncId()) {
                        fromAccountSyncId = null;
                        bid = null;
                    }
                }
            }

            // === 目标账户匹配 ===
            Integer toCid = null;
            // An empty or missing text field falls back to the to_account extra.
            String toAccountName = textFields.get("to_account");
            if (toAccountName == null || toAccountName.isEmpty()) {
                if (extras.containsKey("to_account")) {
                    toAccountName = (String) extras.get("to_account");
                }
            }
            if (toAccountName != null) {
                Account toAccount = BillDatabase.getInstance().searchCash(toAccountName, bid);
                if (toAccount == null && bid != null) {
                    toAccount = BillDatabase.getInstance().searchCash(toAccountName, null);
                }
                if (toAccount == null && extras.containsKey("to_account")
                        && !toAccountName.equals(extras.get("to_account"))) {
                    toAccountName = (String) extras.get("to_account");
                    toAccount = BillDatabase.getInstance().searchCash(toAccountName, bid);
                    if (toAccount == null && bid != null) {
                        toAccount = BillDatabase.getInstance().searchCash(toAccountName, null);
                    }
                }
                if (toAccount != null) {
                    // When the source account belongs to a synced book, the target is accepted
                    // only if it is in the same synced book. Otherwise the target's own synced
                    // book may override bid.
                    if (fromAccountSyncId != null && !fromAccountSyncId.isEmpty()) {
                        if (fromAccountSyncId.equals(toAccount.sBid)) {
                            toCid = toAccount.cid;
                        }
                    } else {
                        toCid = toAccount.cid;
                        if (!TextUtils.isEmpty(toAccount.sBid)) {
                            BillBook toBook = BillDatabase.getInstance().getBillBookBySid(toAccount.sBid);
                            if (toBook != null && !toBook.bid.equals(bid)) {
                                bid = toBook.bid;
                            }
                        } else if (defaultBook != null && defaultBook.hasSyncId()) {
                            bid = null;
                        }
                    }
                }
            }

            // 若匹配到目标账户，则视为转账
            if (toCid != null) {
                income = 3;
            }

            // === 分类匹配逻辑 ===
            Integer tid = null;
            String category = textFields.get("category");
            String shop = textFields.get("shop");
            // 未确定账本时使用 1
            final Integer finalBid = bid == null ? 1 : bid;
            List<String> categoryOptions = Collections.emptyList();
            // Only expense and income bills get categories. The types are filtered to the chosen
            // book, and the tid is resolved from shop and category text through the shared index.
            if (income == 1 || income == 2) {
                BillBook book = BillDatabase.getInstance().getBillBook(finalBid);
                List<BillType> allTypes = BillDatabase.getInstance().listBillTypes(income);
                List<BillType> categoryTypes = CategoryFilters.typesForBook(allTypes, book);
                categoryOptions = CategoryFilters.categoryOptionsForBook(allTypes, book);
                tid = BillTagResolver.resolveTid(
                        EltaRioManager.getInstance().getCategoryIndex(),
                        income,
                        shop,
                        category,
                        categoryTypes
                );
            } else {
                category = null;
            }
            List<String> selectedCategoryIds = CategoryFilters.normalizeIds(categoryIds);

            final List<String> finalCategoryOptions = categoryOptions;
            final List<String> finalSelectedCategoryIds = selectedCategoryIds;
            final int finalIncome = income;
            // An AI category request is created only when no tid resolved, the bill is income or
            // expense, and both the rule's category ids and the book's options are non-empty. Its
            // id is random for each task.
            boolean categoryAiRequestCreated = tid == null
                    && (income == 1 || income == 2)
                    && !finalSelectedCategoryIds.isEmpty()
                    && !finalCategoryOptions.isEmpty();
            String categoryAiRequestId = categoryAiRequestCreated
                    ? UUID.randomUUID().toString()
                    : null;

            // 构造所有解析到的数据
            final Map<String, Object> m = new HashMap<>();
            m.put("category", category);
            m.put("amount", amount);
            if (parsedDate != null) {
                m.put("date", parsedDate.getTime());
            }
            m.put("income", income);
            m.put("remark", remark);
            m.put("shop", shop);
            m.put("cid", cid);
            m.put("toCid", toCid);
            m.put("bid", finalBid);
            m.put("tid", tid);
            m.put("discount", discount);
            m.put("billExist", billExist);
            m.put("categoryRequestId", categoryAiRequestId);
            logResolvedFields(m, accountName, toAccountName, categoryAiRequestCreated);
            // The main-thread post separates parsing from launching. Because of that, claimAndShow
            // checks the generation a second time.
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(
                    () -> claimAndShow(
                            m,
                            categoryAiRequestCreated,
                            categoryAiRequestId,
                            finalIncome,
                            finalBid,
                            finalSelectedCategoryIds,
                            finalCategoryOptions
                    )
            );
        } catch (Exception e) {
            // Any exception from gate checks, parsing or lookups ends the task here with a
            // parse_exception stage, and no popup is posted.
            logStage("not_shown", "parse_exception_" + e.getClass().getSimpleName());
            FileLogger.getInstance().logException("Analyze Run", e);
        }
    }
}
