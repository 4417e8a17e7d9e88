/*
 * Turns one set of parsed bill fields into a prepared bill and hands it to a floating entry
 * screen. run builds a signature of the fields and drops bills cancelled within the last 10
 * seconds. It then parses amount, date, direction, remark, discount and the source and destination
 * accounts, and resolves a book, account ids and a category through the database and app config.
 * These choices feed each other: an account's owner can switch the book, and a category from
 * another owner can clear the account id and switch the book again. The result map is posted to
 * the main thread, where startFloatingMenu copies it into a service Intent.
 */
package eltario.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import config.AppConfig;

import ledger.db.BillDatabase;

import com.garmevan.mutongji.MyApplication;
import com.garmevan.mutongji.services.FloatingMenuService;

import model.Account;
import model.Book;
import model.BillCategory;

import util.AppLogger;
import util.ValueParser;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * 账单分析任务类，用于解析账单数据并发起记账操作
 */
public class BillAnalyzeTask implements Runnable {
    // 存储账单字段数据
    public Map<String, String> fields;
    // 存储账单的附加信息
    public Map<String, Object> extras;

    /**
     * Keeps both maps by reference. run reads amount, date, remark, discount, account, to_account,
     * category and shop from fields, and uses extras for income and as a fallback for remark,
     * discount, account and to_account.
     */
    public BillAnalyzeTask(Map<String, String> fields, Map<String, Object> extras) {
        this.fields = fields;
        this.extras = extras;
    }

    public static void startFloatingMenu(Map<String, Object> fields) {
        Context context = MyApplication.getContext();
        if (!FloatingMenuService.isRunning()) {
            // 创建服务 Intent
            Intent serviceIntent = new Intent(context, FloatingMenuService.class);
            // Only String, Long, Integer, Boolean, Double and Float values become extras; null
            // values and any other type are skipped, so a null id in the map arrives as a missing
            // extra.
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                if (value instanceof String) {
                    serviceIntent.putExtra(key, (String) value);
                } else if (value instanceof Long) {
                    serviceIntent.putExtra(key, (Long) value);
                } else if (value instanceof Integer) {
                    serviceIntent.putExtra(key, (int) value);
                } else if (value instanceof Boolean) {
                    serviceIntent.putExtra(key, (boolean) value);
                } else if (value instanceof Double) {
                    serviceIntent.putExtra(key, (double) value);
                } else if (value instanceof Float) {
                    serviceIntent.putExtra(key, (float) value);
                }
            }
            context.startService(serviceIntent);
        } else {
            // When the service already reports itself running, the data is discarded after this
            // log line rather than queued.
            AppLogger.getInstance().log("悬浮窗记账页面已存在");
        }
    }

    @Override
    public void run() {
        try {
            // 对字段进行排序
            Map<String, String> sortedMap = new TreeMap<>(this.fields);
            // The TreeMap yields keys in sorted order, so the signature does not depend on the
            // incoming map's order: fields {b=2, a=1} give "a=1&b=2&", which is hashed into page
            // and also sent on with the bill.
            StringBuilder signBuilder = new StringBuilder();
            for (Map.Entry<String, String> stringStringEntry : sortedMap.entrySet()) {
                signBuilder.append(stringStringEntry.getKey()).append("=");
                signBuilder.append(stringStringEntry.getValue()).append("&");
            }
            // 获取当前时间戳
            long ts = System.currentTimeMillis();
            // 计算页面唯一标识
            String page = ValueParser.hash(signBuilder.toString());
            AppLogger.getInstance().log("Parsed:%s", signBuilder.toString());

            // The cancelled-bills map holds page keys with their cancellation time. For example, a
            // bill cancelled at 50 000 ms and seen again at 58 000 ms gives 8 000 < 10 000 and is
            // skipped, while at 61 000 ms it goes through.
            final Map busy = AppConfig.getInstance().getCancelledBills();
            Long last = (Long) busy.get(page);
            if (null != last && ts - last < 10 * 1000) {
                AppLogger.getInstance().log("10秒内主动取消的账单");
                return;
            }

            // A missing or unparsable amount ends the task here, so every bill that reaches the
            // screen has a numeric amount.
            Double amount = ValueParser.parseDouble(this.fields.get("amount"));
            if (null == amount) {
                AppLogger.getInstance().log("金额解析错误 %s", this.fields.get("amount"));
                return;
            }

            // billExist is only checked when a date field is present and parses; otherwise it
            // stays false and the date is left out of the result.
            boolean exist = false;
            Date date = null;
            if (this.fields.containsKey("date")) {
                date = ValueParser.parseDate(this.fields.get("date"));
                if (date != null) {
                    exist = BillDatabase.getInstance().billExists(date.getTime(), amount);
                }
            }

            // Direction code is 2 by default, 1 when the raw amount text contains "+", otherwise a
            // numeric income value from extras if present. It becomes 3 later when a destination
            // account resolves.
            int income = 2;
            if (Objects.requireNonNull(this.fields.get("amount")).contains("+")) {
                income = 1;
            } else if (extras.get("income") instanceof Number) {
                income = ((Number) extras.get("income")).intValue();
            }
            String remark = null;
            // With kv_auto_ignore_remark set to "1" the remark stays null, which also skips
            // guessing a category from the remark below.
            boolean ignoreRemark = "1".equals(BillDatabase.getInstance().getValue("kv_auto_ignore_remark"));
            if (!ignoreRemark) {
                remark = this.fields.get("remark");
                if ((null == remark || remark.isEmpty()) && extras.containsKey("remark")) {
                    remark = (String) extras.get("remark");
                }
            }
            // A discount present in fields wins even when empty; the extras value is used only
            // when the field is absent, and d stays null when neither map has one.
            String discount = (String) Optional.ofNullable(this.fields.get("discount")).orElse((String) extras.get("discount"));
            Double d = null;
            if (null != discount) {
                d = ValueParser.parseDouble(discount);
            }
            // An empty or missing name falls back to the extras account; if that is also absent,
            // no source account is looked up.
            String aName = this.fields.get("account");
            if ((null == aName || aName.isEmpty()) && extras.containsKey("account")) {
                aName = (String) extras.get("account");
            }

            Book book = null;
            Integer bId = null;
            // A book that is missing or has deletedAt set clears both the stored setting and the
            // id. Parse and lookup exceptions are swallowed so analysis continues.
            String defBid = BillDatabase.getInstance().getValue("kv_auto_def_bid");
            if (null != defBid) {
                try {
                    bId = Integer.parseInt(defBid);
                    book = BillDatabase.getInstance().getBook(bId);

                    //找不到账本则移除默认账本设置。
                    if (null == book || null != book.deletedAt) {
                        try {
                            BillDatabase.getInstance().setValue("kv_auto_def_bid", null);
                        } catch (Exception ignored) {
                        }
                        bId = null;
                    }
                } catch (Exception ignored) {
                }
            }

            Account account = null;
            Integer cId = null;
            Integer tCId = null;
            String aBid = null;
            // Lookup order is the name in the current book, then in any book (null), then the
            // extras name in the same two steps when it differs from the name already tried.
            if (null != aName) {
                account = BillDatabase.getInstance().findAccount(aName, bId);
                if (null == account && null != bId) {
                    account = BillDatabase.getInstance().findAccount(aName, null);
                }
                if (null == account) {
                    if (extras.containsKey("account")) {
                        String eAName = (String) extras.get("account");
                        if (!aName.equals(eAName)) {
                            account = BillDatabase.getInstance().findAccount(eAName, bId);
                            if (null == account && null != bId) {
                                account = BillDatabase.getInstance().findAccount(eAName, null);
                            }
                        }
                    }
                }
                // An account with an owner moves the bill to that owner's book. If the owner's
                // book is not found, the account id is dropped. An
                // unowned account in a shared book clears the book.
                if (null != account) {
                    // aBid keeps the owner's user id so the destination account below is held to
                    // the same owner.
                    cId = account.id;
                    if (null != account.userId && !account.userId.isEmpty()) {
                        Book aBook = BillDatabase.getInstance().findBookByUserId(account.userId);
                        //账户的账本与当前账本不一致时切换到账户的账本
                        if (null != aBook && !aBook.id.equals(bId)) {
                            bId = aBook.id;
                            aBid = account.userId;
                            book = aBook;
                        } else if (null != aBook) {
                            aBid = account.userId;
                        } else {
                            cId = null;
                        }
                    } else {
                        if (null != book && book.isShared()) {
                            bId = null;
                        }
                    }
                }
            }

            String toAName = this.fields.get("to_account");
            if ((null == toAName || toAName.isEmpty()) && extras.containsKey("to_account")) {
                toAName = (String) extras.get("to_account");
            }
            if (null != toAName) {
                account = BillDatabase.getInstance().findAccount(toAName, bId);
                if (null == account && null != bId) {
                    account = BillDatabase.getInstance().findAccount(toAName, null);
                }
                if (null == account) {
                    if (extras.containsKey("to_account")) {
                        String eAName = (String) extras.get("to_account");
                        if (!toAName.equals(eAName)) {
                            account = BillDatabase.getInstance().findAccount(eAName, bId);
                            if (null == account && null != bId) {
                                account = BillDatabase.getInstance().findAccount(eAName, null);
                            }
                        }
                    }
                }
                if (null != account) {
                    // With a known owner, the destination id is kept only when that account
                    // belongs to the same user; otherwise tCId stays null and the bill is not
                    // turned into a transfer.
                    if (null != aBid && !aBid.isEmpty()) {
                        if (aBid.equals(account.userId)) {
                            tCId = account.id;
                        }
                    } else {
                        tCId = account.id;
                        // Without an owner from the source side, the destination account can move
                        // the bill to its owner's book, or clear the book when it is unowned and
                        // the current book is shared.
                        if (null != account.userId && !account.userId.isEmpty()) {
                            Book aBook = BillDatabase.getInstance().findBookByUserId(account.userId);
                            if (null == aBook || aBook.id.equals(bId)) {
                                //账户的账本是否一致
                            } else {
                                bId = aBook.id;
                                aBid = account.userId;
                            }
                        } else {
                            if (null != book && book.isShared()) {
                                bId = null;
                                aBid = null;
                            }
                        }
                    }
                }
            }

            // A resolved destination makes the bill a transfer (3), which the next block treats as
            // having no category.
            if (null != tCId) {
                income = 3;
            }

            String category = this.fields.get("category");
            String shop = this.fields.get("shop");
            //支出和收入才有分类，转账没有。
            Integer tId = null;
            if (income == 1 || income == 2) {
                // A shop maps straight to a category id through keys such as "2_" followed by the
                // shop name, so one shop can map differently for codes 1 and 2.
                if (null != shop && !shop.isEmpty()) {
                    tId = (Integer) AppConfig.getInstance().getCategoryIds().get(income + "_" + shop);
                }

                // An empty category is guessed from the remark, the direction code and the date,
                // but only when a remark exists.
                if (null == category || category.isEmpty()) {
                    if (null != remark) {
                        category = AppConfig.getInstance().matchCategory(remark, income, date);
                    }
                }

                // The shop mapping takes precedence; the category name is tried in the config map
                // first, then searched in the database by name and direction.
                if (null == tId && null != category && !category.isEmpty()) {
                    final String tempBid = aBid;
                    tId = (Integer) AppConfig.getInstance().getCategoryIds().get(income + "_" + category);
                    if (null == tId) {
                        final List<BillCategory> tags = BillDatabase.getInstance().findCategories(category, income);
                        if (!tags.isEmpty()) {
                            BillCategory tag = tags.stream().filter(t -> matchesTarget(tempBid, t)).findFirst().orElse(null);
                            // With no category for this owner, the first match is used, the source
                            // account id is dropped, and the book follows that category's owner,
                            // or is cleared when the category has no owner or the owner's book is
                            // not found.
                            if (null == tag) {
                                cId = null;
                                tag = tags.get(0);
                                if (null != tag.userId && !tag.userId.isEmpty()) {
                                    Book b = BillDatabase.getInstance().findBookByUserId(tag.userId);
                                    if (null != b) {
                                        bId = b.id;
                                    } else {
                                        bId = null;
                                    }
                                } else {
                                    bId = null;
                                }
                            }
                            tId = tag.id;
                        }
                    }
                }
            } else {
                category = null;
            }

            // The category's userId must equal the book's userId; a category id that no longer
            // resolves is also dropped.
            if (null != tId && null != bId) {
                //检查：同一个账本下，无用户分类不能保存有用户ID分类。
                final BillCategory tag = BillDatabase.getInstance().getCategory(tId);
                if (null != tag) {
                    final Book book1 = BillDatabase.getInstance().getBook(bId);
                    if (!Objects.equals(book1.userId, tag.userId)) {
                        //移除标签属性
                        tId = null;
                    }
                } else {
                    tId = null;
                }
            }

            final Integer fTid = tId;
            final Integer fCId = cId;
            final Integer fTCId = tCId;
            final Integer fBId = bId;
            // Null entries stay in the map but are skipped when copied into the Intent.
            final Map<String, Object> data = new HashMap<>();
            data.put("category", category);
            data.put("page", page);
            data.put("amount", amount);
            if (null != date) {
                data.put("date", date.getTime());
            }
            data.put("income", income);
            data.put("remark", remark);
            data.put("shop", shop);
            data.put("cid", fCId);
            data.put("toCid", fTCId);
            data.put("bid", fBId);
            data.put("tid", fTid);
            data.put("discount", d);
            data.put("billExist", exist);
            // Analysis runs wherever the executor runs it; the service start is posted to the main
            // thread's Handler.
            new Handler(Looper.getMainLooper()).post(() -> startFloatingMenu(data));
        } catch (Exception e) {
            AppLogger.getInstance().error("Analyze Run", e);
        }
    }

    /**
     * Objects.equals lets two null user ids match, so with no owner known an unowned category
     * counts as a match.
     */
    public static boolean matchesTarget(final String bid, final BillCategory t) {
        return Objects.equals(t.userId, bid);
    }

}
