/*
 * Stores and queries the bookkeeping data (bill books, cash accounts and their groups, bill types,
 * common groups, tags, members, key-value settings and bill records) in one Android SQLite
 * database behind a lazily created shared instance. Callers get that instance from getInstance and
 * must call openDatabase before anything else; until then, and after closeDatabase, almost every
 * method returns null, an empty list, false or -1 instead of touching the database. Reads run a
 * query, map each row with the model's fromCursor, and close the cursor in a finally block. Bill
 * writes go through insertBill, which may hand off to insertCombinedBill; both insert the bill
 * rows plus tag and member relation rows and refresh the stored data hash inside one transaction,
 * so any failure rolls all of it back. Most public methods lock on the instance, so calls from
 * different threads never overlap.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import accessibility.rule.sync.EltaRioManager;
import accessibility.rule.sync.SplitItem;
import accessibility.rule.sync.Splitter;

import app.util.FileLogger;
import app.util.MiscUtils;

import ledger.Account;
import ledger.AccountGroup;
import ledger.BillBook;
import ledger.BillRecord;
import ledger.BillType;
import ledger.CommonGroup;
import ledger.FormState;
import ledger.KeyValue;
import ledger.Tag;

import hashing.DataHash;

import app.util.ListStreams;

/**
 * 数据库管理工具类
 * 负责SQLite数据库的创建、数据读写
 */
public class BillDatabase {
    /**
     * Shared instance, created on the first getInstance call and never reset by this class.
     */
    public static BillDatabase instance;
    /**
     * Null until openDatabase succeeds and set back to null by closeDatabase, which is why the
     * open checks test for null as well as isOpen.
     */
    public SQLiteDatabase db;

    /**
     * Matches in one direction only: the trimmed content must contain the account name or one
     * alias keyword, not the other way round. For example, content "招商银行信用卡" with name "招商银行" is a
     * match, and content "ICBC卡" with alias "工行,ICBC" matches on the second keyword. Null or blank
     * content never matches, and a blank name falls through to the alias check.
     */
    public static boolean matchesKeyword(String content, String name, String alias) {
        if (content == null) return false;
        String text = content.trim();
        String cashName = name == null ? null : name.trim();
        if (text.isEmpty()) return false;
        if (cashName != null && !cashName.isEmpty() && text.contains(cashName)) return true;
        if (alias == null || alias.isEmpty()) return false;
        // Aliases may be separated by an ASCII comma, a full-width comma or a newline; empty
        // pieces left by doubled separators are skipped below.
        String[] parts = alias.split("[,，\\n]");
        for (String part : parts) {
            if (part == null) continue;
            String keyword = part.trim();
            if (!keyword.isEmpty() && text.contains(keyword)) return true;
        }
        return false;
    }

    /**
     * Maps a payment-source label to the name of the channel that offers it, by exact match on the
     * trimmed text only, so "花呗" matches but "花呗分期" does not. Three of the five labels give the
     * first channel name and the other two give the second; any other text gives null.
     */
    public static String inferPayChannel(String content) {
        if (content == null) return null;
        String text = content.trim();
        String[] chinaPayNames = {"花呗", "零钱通", "零钱", "北京银行信用购", "余额宝"};
        for (String name : chinaPayNames) {
            if (name.equals(text)) {
                return "花呗".equals(text) || "北京银行信用购".equals(text) || "余额宝".equals(text) ? "支付宝" : "微信";
            }
        }
        return null;
    }

    /**
     * Synchronized on the class so two threads cannot each create an instance on the first call.
     */
    public static synchronized BillDatabase getInstance() {
        if (instance == null) {
            instance = new BillDatabase();
        }
        return instance;
    }

    /**
     * Reopening the path that is already open does nothing; any other path closes the current
     * database first, so at most one database is open at a time.
     */
    public synchronized void openDatabase(String dbPath) {
        // dbPath.equals is only reached when a database is open; otherwise the call goes straight
        // to closing and opening.
        if (db != null && db.isOpen() && dbPath.equals(db.getPath())) return;
        closeDatabase();
        // closeDatabase has just set db to null, so this branch always opens or creates the file
        // at dbPath.
        if (db == null || !db.isOpen()) {
            db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        }
    }

    /**
     * Sets db to null even when it was already closed, so later open checks see no database.
     */
    public synchronized void closeDatabase() {
        if (db != null && db.isOpen()) {
            db.close();
        }
        db = null;
    }

    public synchronized boolean isOpen() {
        return db != null && db.isOpen();
    }


    // ===== BillBook =====
    public synchronized List<BillBook> listBillBooks() {
        // Returns an unmodifiable empty list when closed, but a fresh modifiable list otherwise;
        // callers should not add to the result.
        if (db == null || !db.isOpen()) return Collections.emptyList();
        List<BillBook> list = new ArrayList<>();
        // Soft-deleted books have del = 1; rows with a null or other del value count as live.
        Cursor cursor = db.rawQuery("SELECT * FROM bill_book WHERE del IS NULL OR del != 1", null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do list.add(BillBook.fromCursor(cursor));
                while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Looks a book up by its local id whatever its del flag. Errors are swallowed, so null means
     * either no such row or a failed query.
     */
    public synchronized BillBook getBillBook(int bid) {
        if (db == null || !db.isOpen()) return null;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM bill_book WHERE bid=?", new String[]{String.valueOf(bid)});
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return BillBook.fromCursor(cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Same lookup as getBillBook, but by the book's sync id (sBid) instead of the local id.
     */
    public synchronized BillBook getBillBookBySid(String sBid) {
        if (db == null || !db.isOpen()) return null;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM bill_book WHERE sBid=?", new String[]{sBid});
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return BillBook.fromCursor(cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {}
        return null;
    }

    // ===== Cash =====
    public synchronized Account getCash(int cid) {
        if (db == null || !db.isOpen()) return null;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM cash WHERE cid=?", new String[]{String.valueOf(cid)});
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return Account.fromCursor(cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Resolves free text (for example a payment description) to one active account in up to three
     * stages: a 4-digit number against name or card number, then name and alias containment, then
     * the inferred payment channel. Accounts with state 1 are never returned; a null state counts
     * as 0. When bookId is given, only that book's accounts are considered.
     */
    public synchronized Account searchCash(String keyword, Integer bookId) {
        if (db == null || !db.isOpen()) return null;
        if (keyword == null) return null;
        keyword = keyword.trim();
        if (keyword.isEmpty()) return null;
        // All non-digits are stripped, so "尾号1234" and "卡号 1234" both become "1234". Only an exact
        // length of 4 triggers the card-number search, and the first matching row wins with no
        // ordering.
        String digitsOnly = keyword.replaceAll("\\D+", "");
        if (digitsOnly.length() == 4) {
            // Only digits and an Integer reach this concatenated SQL, because digitsOnly has had
            // every non-digit removed.
            String sql = "SELECT * FROM cash WHERE IFNULL(state, 0) != 1 AND (name LIKE '%" + digitsOnly + "%' or cardNo LIKE '%" + digitsOnly + "%')";
            if (bookId != null) sql += " AND bid=" + bookId;
            try {
                Cursor cursor = db.rawQuery(sql, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        return Account.fromCursor(cursor);
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            } catch (Exception e) {}
        }

        // 名称/别名匹配，选出名称长度最长的
        String sql = bookId != null ? "SELECT * FROM cash WHERE IFNULL(state, 0) != 1 AND bid=" + bookId : "SELECT * FROM cash WHERE IFNULL(state, 0) != 1";
        try {
            Cursor cursor = db.rawQuery(sql, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    List<Account> matched = new ArrayList<>();
                    do {
                        String name = CursorReader.readString(cursor, "name");
                        String alias = CursorReader.readString(cursor, "alias");
                        if (matchesKeyword(keyword, name, alias)) {
                            matched.add(Account.fromCursor(cursor));
                        }
                    } while (cursor.moveToNext());
                    if (!matched.isEmpty()) {
                        // Sorting by trimmed name length ascending and taking the last entry picks
                        // the most specific name. For example, if "招商" and "招商银行" both match,
                        // "招商银行" is returned; the sort is stable, so among equal lengths the later
                        // row wins.
                        matched.sort(Comparator.comparingInt(c -> c.name == null ? 0 : c.name.trim().length()));
                        return matched.get(matched.size() - 1);
                    }
                    // matched is empty at this point, so the channel pass below starts from a
                    // clean list and can reuse it.
                    String channel = inferPayChannel(keyword);
                    if (channel == null || channel.isEmpty()) return null;
                    // Rewinds the same cursor for a second pass instead of querying again.
                    cursor.moveToFirst();
                    do {
                        String name = CursorReader.readString(cursor, "name");
                        String alias = CursorReader.readString(cursor, "alias");
                        if (matchesKeyword(channel, name, alias)) {
                            matched.add(Account.fromCursor(cursor));
                        }
                    } while (cursor.moveToNext());
                    matched.sort(Comparator.comparingInt(c -> c.name == null ? 0 : c.name.trim().length()));
                    return matched.isEmpty() ? null : matched.get(matched.size() - 1);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            // Logs under the "getCash" label; callers only see null.
            FileLogger.getInstance().logException("getCash", e);
        }
        return null;
    }

    /**
     * Builds the account list shown for a book, grouped by account group. The synchronized(this)
     * block gives the same lock as a synchronized method. Synced books show the accounts tied to
     * their sBid; local books choose a rule from how many local books exist and whether the
     * current book has its own accounts.
     */
    public List<AccountGroup> listCashGroups(BillBook currentBook) {
        synchronized(this) {
        Map<Integer, AccountGroup> groupMap = new HashMap<>();
        if (db == null || !db.isOpen()) return Collections.emptyList();

        // 读取余额缓存
        String cashBalanceJson = getKvValue("cash_balance");
        Map<String, String> cashBalanceMap = new HashMap<>();
        if (cashBalanceJson != null && !cashBalanceJson.isEmpty()) {
            Type typeCashBalance = new TypeToken<Map<String, String>>() {}.getType();
            cashBalanceMap = (Map<String, String>) MiscUtils.createGson().fromJson(cashBalanceJson, typeCashBalance);
        }

        String sql;
        String[] args = null;
        if (currentBook != null && currentBook.hasSyncId()) {
            sql = "SELECT * FROM cash WHERE IFNULL(state, 0) !=1 AND sBid=? ORDER BY sort ASC";
            args = new String[]{currentBook.sBid};
        } else {
            // The counts below choose one of the queries in the if chain that follows.
            if (currentBook != null) {
                int bookCount = 0;
                // Local books here are those with a NULL or empty sBid that listBillBooks lists.
                Cursor countCursor = db.rawQuery("SELECT COUNT(*) FROM bill_book WHERE (sBid IS NULL OR sBid = '') AND (del IS NULL OR del != 1)", null);
                try {
                    if (countCursor != null && countCursor.moveToFirst()) {
                        bookCount = countCursor.getInt(0);
                    }
                } finally {
                    if (countCursor != null) countCursor.close();
                }

                boolean hasCurrentBookCash = false;
                // Checks only whether any active account carries the current book's bid; unlike
                // the other queries here it does not filter on sCid.
                Cursor currentBookCursor = db.rawQuery("SELECT 1 FROM cash WHERE IFNULL(state, 0) !=1 AND bid=?", new String[]{String.valueOf(currentBook.bid)});
                try {
                    if (currentBookCursor != null && currentBookCursor.moveToFirst()) {
                        hasCurrentBookCash = true;
                    }
                } finally {
                    if (currentBookCursor != null) currentBookCursor.close();
                }

                int distinctBidCount = 0;
                Cursor cashBidCursor = db.rawQuery("SELECT COUNT(DISTINCT bid) FROM cash WHERE IFNULL(state, 0) !=1 AND sCid IS NULL", null);
                try {
                    if (cashBidCursor != null && cashBidCursor.moveToFirst()) {
                        distinctBidCount = cashBidCursor.getInt(0);
                    }
                } finally {
                    if (cashBidCursor != null) cashBidCursor.close();
                }

                // Worked cases: exactly one local book shows every unsynced account; two or more
                // where the current book owns accounts show only that book's; two or more where it
                // owns none show accounts with no bid; zero local books falls to the last branch
                // and shows every unsynced account.
                if (bookCount == 1) {
                    // 只有一个账本，显示所有 cash
                    sql = "SELECT * FROM cash WHERE IFNULL(state, 0) !=1 AND sCid IS NULL ORDER BY sort ASC";
                } else if (bookCount > 1 && hasCurrentBookCash) {
                    // 当前账本下有现金账户，只显示当前账本的 cash
                    sql = "SELECT * FROM cash WHERE IFNULL(state, 0) !=1 AND bid=? ORDER BY sort ASC";
                    args = new String[]{String.valueOf(currentBook.bid)};
                } else if (bookCount > 1) {
                    // 当前账本下没有现金账户，则显示bid为空的cash
                    sql = "SELECT * FROM cash WHERE IFNULL(state, 0) !=1 AND bid IS NULL AND sCid IS NULL ORDER BY sort ASC";
                } else {
                    // 否则显示所有 sCid 为空的 cash
                    sql = "SELECT * FROM cash WHERE IFNULL(state, 0) !=1 AND sCid IS NULL ORDER BY sort ASC";
                }
            } else {
                // No book given: show every active account that has no sync id.
                sql = "SELECT * FROM cash WHERE IFNULL(state, 0) !=1 AND sCid IS NULL ORDER BY sort ASC";
            }
        }
        try {
            Cursor cursor = db.rawQuery(sql, args);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Account cash = Account.fromCursor(cursor);
                        // Balance map keys are strings, so the int cid is turned into a string to
                        // look it up.
                        if (cashBalanceMap.containsKey(cash.cid + "")) {
                            cash.balance = cashBalanceMap.get(cash.cid + "");
                        }
                        boolean hasGroup = false;
                        // Each group id is fetched at most once per call and cached in groupMap.
                        // An account whose group row is missing is moved to group 0, and a "默认分组"
                        // placeholder with cgid 0 is created the first time that happens.
                        if (!groupMap.containsKey(cash.ctid)) {
                            Cursor gc = db.rawQuery("SELECT * FROM cash_group WHERE cgid=?", new String[]{String.valueOf(cash.ctid)});
                            try {
                                if (gc != null && gc.moveToFirst()) {
                                    groupMap.put(cash.ctid, AccountGroup.fromCursor(gc));
                                    hasGroup = true;
                                }
                            } finally {
                                if (gc != null) gc.close();
                            }
                            if (!hasGroup) {
                                cash.ctid = 0;
                                if (!groupMap.containsKey(0)) {
                                    AccountGroup group = new AccountGroup();
                                    group.cgid = 0;
                                    group.name = "默认分组";
                                    groupMap.put(0, group);
                                }
                            }
                        }
                        // After the block above, groupMap always holds an entry for cash.ctid,
                        // either the real group or the placeholder.
                        AccountGroup group = groupMap.get(cash.ctid);
                        Objects.requireNonNull(group).children.add(cash);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            // Errors are only logged; whatever groups were filled before the error are still
            // returned.
            Log.d("", e.toString());
        }
        List<AccountGroup> result = new ArrayList<>(groupMap.values());
        // Groups can only enter the map through one of their accounts, and this also drops any
        // group left without children.
        result.removeIf(g -> g.children == null || g.children.isEmpty());
        // Orders groups by their sort value ascending; a null sort is treated as Integer.MAX_VALUE
        // and so goes last, including the placeholder group unless its sort is set elsewhere.
        result.sort(Comparator.nullsLast(Comparator.comparingInt(g -> g.sort != null ? g.sort : Integer.MAX_VALUE)));
        return result;
        }
    }

    // ===== BillType =====
    public synchronized List<BillType> listBillTypes(int income) {
        if (db == null || !db.isOpen()) return Collections.emptyList();
        List<BillType> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM bill_type WHERE del IS NULL AND income=?",
                new String[]{String.valueOf(income)});
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do list.add(BillType.fromCursor(cursor));
                while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Returns the types of one income kind whose name contains the keyword, shortest name first,
     * so the closest match is at index 0. For example "餐" lists "餐饮" before "早餐外卖". A null or
     * empty keyword returns an empty list before the database is checked. The keyword is bound as
     * a LIKE pattern, so % or _ inside it act as wildcards.
     */
    public synchronized List<BillType> searchBillTypes(String keyword, int income) {
        if (keyword == null || keyword.isEmpty()) return Collections.emptyList();
        if (db == null || !db.isOpen()) return Collections.emptyList();
        List<BillType> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM bill_type WHERE income=? AND name LIKE ? AND del IS NULL ORDER BY LENGTH(name) ASC",
                new String[]{String.valueOf(income), "%" + keyword + "%"});
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do list.add(BillType.fromCursor(cursor));
                while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * On a miss or a query error, the id is also passed to EltaRioManager.removeCategoryByValue
     * before null is returned. That call is skipped when the database is closed.
     */
    public synchronized BillType getBillType(int tid) {
        if (db == null || !db.isOpen()) return null;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM bill_type WHERE tid=?", new String[]{String.valueOf(tid)});
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return BillType.fromCursor(cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            FileLogger.getInstance().logException("getCategory", e);
        }
        EltaRioManager.getInstance().removeCategoryByValue(tid);
        return null;
    }

    // ===== CommonGroup =====
    public synchronized CommonGroup findCommonGroup(int cmgid, int type) {
        if (db == null || !db.isOpen()) return null;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM common_group WHERE cmgid=? AND type=?",
                    new String[]{String.valueOf(cmgid), String.valueOf(type)});
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return CommonGroup.fromCursor(cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {}
        return null;
    }

    public synchronized CommonGroup findGroupType2(int cmgid) {
        return findCommonGroup(cmgid, 2);
    }

    public synchronized CommonGroup findGroupType4(int cmgid) {
        return findCommonGroup(cmgid, 4);
    }

    /**
     * The secondary cmgid order keeps rows with equal sort values in a fixed order between calls.
     */
    public synchronized List<CommonGroup> listCommonGroups(int type) {
        List<CommonGroup> list = new ArrayList<>();
        if (db == null || !db.isOpen()) return list;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM common_group WHERE type=? AND del IS NULL ORDER BY sort ASC, cmgid ASC",
                    new String[]{String.valueOf(type)});
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do list.add(CommonGroup.fromCursor(cursor));
                    while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {}
        return list;
    }

    public synchronized List<CommonGroup> listGroups() {
        return listCommonGroups(4);
    }

    // ===== Tag =====
    public synchronized List<Tag> listTags(String sBid) {
        if (db == null || !db.isOpen()) return Collections.emptyList();
        List<Tag> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = sBid != null && !sBid.isEmpty()
                    ? db.rawQuery("SELECT * FROM tag WHERE del IS NULL AND sBid = ?", new String[]{sBid})
                    : db.rawQuery("SELECT * FROM tag WHERE del IS NULL AND sBid IS NULL", null);
            if (cursor != null && cursor.moveToFirst()) {
                do list.add(Tag.fromCursor(cursor));
                while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Takes a comma-separated id string such as "5,2,9". Each piece goes through Integer.parseInt,
     * so a non-numeric or space-padded piece such as "1, 2" throws NumberFormatException to the
     * caller. The result follows the input order, skips ids with no row, and repeats a tag whose
     * id appears twice. For example, "5,2,9" with no tag 9 gives [tag 5, tag 2].
     */
    public synchronized List<Tag> listTagsByIds(String tagIds) {
        List<Tag> list = new ArrayList<>();
        if (tagIds == null || tagIds.isEmpty()) return list;
        if (db == null || !db.isOpen()) return list;
        List<Integer> ids = Arrays.stream(tagIds.split(","))
                .map(Integer::parseInt)
                .collect(Collectors.toList());
        // 只拼接解析后的整数 id
        String idList = ids.stream().map(String::valueOf).collect(Collectors.joining(","));
        // Only the re-joined parsed integers are placed in the IN list.
        try (Cursor cursor = db.rawQuery("SELECT * FROM tag WHERE tagId IN (" + idList + ")", null)) {
            Map<Integer, Tag> tagMap = new HashMap<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Tag tag = Tag.fromCursor(cursor);
                    tagMap.put(tag.id, tag);
                } while (cursor.moveToNext());
            }
            // 按传入 id 的顺序返回
            for (Integer id : ids) {
                if (tagMap.containsKey(id)) list.add(tagMap.get(id));
            }
        }
        return list;
    }

    // ===== Kv =====
    public synchronized String getKvValue(String key) {
        if (db == null || !db.isOpen()) return null;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM app_kv WHERE `key`=?", new String[]{key});
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return KeyValue.fromCursor(cursor).value;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Upserts one setting by checking the count, then updating or inserting. A null value deletes
     * the key. The two steps run without a transaction, and errors are printed and swallowed.
     */
    public synchronized void saveKv(String key, String value) {
        if (db == null || !db.isOpen()) return;
        try {
            if (value == null) {
                db.delete("app_kv", "`key`=?", new String[]{key});
                return;
            }
            boolean exists = false;
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM app_kv WHERE `key`=?", new String[]{key});
            if (cursor != null && cursor.moveToFirst()) exists = cursor.getInt(0) > 0;
            if (cursor != null) cursor.close();
            if (exists) {
                ContentValues values = new ContentValues();
                values.put("value", value);
                db.update("app_kv", values, "`key`=?", new String[]{key});
            } else {
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", value);
                db.insert("app_kv", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ===== Member =====
    public synchronized FormState getMember(int mid) {
        if (db == null || !db.isOpen()) return null;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM member WHERE mid=?", new String[]{String.valueOf(mid)});
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return FormState.fromCursor(cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Follows the same split as listTags: a synced book gives its own members, anything else gives
     * the members with no sBid. Members with any non-null del are left out.
     */
    public synchronized List<FormState> listMembers(BillBook currentBook) {
        List<FormState> list = new ArrayList<>();
        if (db == null || !db.isOpen()) return list;
        String sql;
        String[] args;
        if(currentBook != null && currentBook.hasSyncId()) {
            sql = "SELECT * FROM member WHERE sBid=? AND del IS NULL ORDER BY sort ASC";
            args = new String[]{currentBook.sBid};
        } else {
            sql = "SELECT * FROM member WHERE sBid IS NULL AND del IS NULL ORDER BY sort ASC";
            args = null;
        }
        try {
            Cursor cursor = db.rawQuery(sql, args);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do list.add(FormState.fromCursor(cursor));
                    while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {}
        return list;
    }

    /**
     * Returns 0 when a local member (sMid null) with this exact name already exists, the new row
     * id after an insert, and -1 when the database is closed or SQLite throws.
     */
    public synchronized long insertMemberIfAbsent(String memberName, String memberImage) {
        if (!isOpen()) return -1L;
        try {
            db.beginTransaction();
            try {
                boolean exists = false;

                Cursor cursor = db.rawQuery(
                        "SELECT 1 FROM member WHERE name=? AND sMid IS NULL LIMIT 1",
                        new String[]{memberName}
                );

                try {
                    exists = cursor.moveToFirst();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Returning here skips setTransactionSuccessful, so the finally block ends the
                // transaction with nothing committed, and nothing was written anyway.
                if (exists) {
                    return 0;
                }

                ContentValues memberValues = new ContentValues();
                memberValues.put("name", memberName);
                memberValues.put("image", memberImage);

                long mid = db.insertOrThrow("member", null, memberValues);

                // The hash refresh runs inside the same transaction, so it is committed only
                // together with the new member.
                updateDataHash();
                db.setTransactionSuccessful();
                return mid;
            } finally {
                db.endTransaction();
            }
        } catch (SQLException e) {
            return -1L;
        }
    }

    // ===== BillRecord =====
    public synchronized long insertBill(BillRecord bill) {
        if (!isOpen()) {
            FileLogger.getInstance().logAsync("Db.insertBill: db 未打开");
            return -1L;
        }
        // Runs before the payment split check, so combined bills also get the adjusted type.
        adjustBillType(bill);
        if (bill.hasPayments()) {
            return insertCombinedBill(bill);
        }
        long rid = 0;
        ContentValues values = null;
        try {
            values = bill.toContentValues();
            // Checks the schema on every insert. A bill that carries a contact is refused when the
            // column is missing; otherwise the key is dropped so the insert does not name a
            // missing column.
            if (!supportsBillContact()) {
                if (bill.contact != null) {
                    FileLogger.getInstance().logAsync("Db.insertBill: 当前数据库尚不支持联系人字段");
                    return -1L;
                }
                values.remove("contact");
            }
            // Starts only after the early exits above, which is why the finally block checks
            // inTransaction before ending it.
            db.beginTransaction();

            rid = db.insertOrThrow("bill_record", null, values);
            // insertOrThrow reports failure by throwing. If -1 ever came back, returning here
            // would skip setTransactionSuccessful and roll the transaction back.
            if (rid == -1) {
                FileLogger.getInstance().logAsync("Db.insertBill: 插入账单失败，db.insertOrThrow 返回 -1");
                return rid;
            }

            // A bad tag id or a member split that does not match the amount throws here; the catch
            // returns -1 and the rollback also removes the bill row.
            insertTagRel(rid, bill.tags);
            insertMemberSplit(rid, bill.members, bill.amount);

            updateDataHash();
            db.setTransactionSuccessful();
        } catch(Exception e) {
            // Logs only the column names and the exception class, not the values.
            String fields = values == null ? "[]" : values.keySet().toString();
            FileLogger.getInstance().logAsync("Db.insertBill: 插入账单失败, fields=%s, dbOpen=%s, errorType=%s",
                    fields, db != null && db.isOpen(), e.getClass().getSimpleName());
            return -1L;
        } finally {
            try {
                if (db != null && db.isOpen() && db.inTransaction()) {
                    db.endTransaction();
                }
            } catch(Exception e) {
                FileLogger.getInstance().logException("Db.insertBill endTransaction", e);
            }
        }

        return rid;
    }

    /**
     * Splits a multi-payment bill into records with SplitItem.buildAllocations and inserts them
     * all or none. The first record becomes the main row and the others point back to it. Every
     * payment account must belong to a local (unsynced) book and be among the accounts
     * listCashGroups shows for it.
     */
    public final long insertCombinedBill(BillRecord mainRecord) {
        try {
            List<BillRecord> records = SplitItem.buildAllocations(mainRecord);
            boolean supportsContact = supportsBillContact();
            // Same contact-column rule as insertBill, checked before the transaction starts.
            if (!supportsContact && mainRecord.contact != null) return -1L;

            db.beginTransaction();
            // Uses the main record's book for every record. A missing bid, a missing book or a
            // synced book throws, which leads to a rollback and -1.
            BillBook paymentBook = mainRecord.bid == null ? null : getBillBook(mainRecord.bid);
            if (paymentBook == null || paymentBook.hasSyncId()) throw new IllegalArgumentException("Unavailable payment book");
            // The accounts allowed for payment are exactly those listCashGroups would display for
            // this book, flattened out of their groups.
            List<Integer> paymentCids = ListStreams.stream(listCashGroups(paymentBook))
                    .flatMap(group -> ListStreams.stream(group.children))
                    .map(cash -> cash.cid)
                    .collect(Collectors.toList());

            List<String> rids = new ArrayList<>();
            long main = -1L;
            for (int i = 0; i < records.size(); i++) {
                BillRecord record = records.get(i);
                Account cash = getCash(record.cid);
                // Each account must exist, be one of the displayed accounts, not have state 1 and
                // have no sBid; any one failure aborts the whole bill.
                if (cash == null || !paymentCids.contains(record.cid) || Integer.valueOf(1).equals(cash.state)
                        || (cash.sBid != null && !cash.sBid.isEmpty())) {
                    throw new IllegalArgumentException("Unavailable payment account");
                }
                // Each record after the first stores the main row id in combine; the main row's
                // own combine is set after the loop, once all ids are known.
                if (i > 0) record.combine = Long.toString(main);
                ContentValues values = record.toContentValues();
                if (!supportsContact) values.remove("contact");
                long rid = db.insertOrThrow("bill_record", null, values);
                if (rid <= 0L) throw new IllegalStateException("Payment insert failed");
                if (i == 0) main = rid;
                rids.add(Long.toString(rid));
                insertTagRel(rid, record.tags);
                // The main row's member split is checked against the bill's net amount, and each
                // other row's against its own amount.
                insertMemberSplit(rid, record.members, i == 0 ? mainRecord.getNetAmount() : record.amount);
            }
            // Example: the main row 101 with payment rows 102 and 103 gets combine "101,102,103",
            // while 102 and 103 hold "101". Exactly one row must be updated, or the whole bill is
            // rolled back.
            if (records.size() > 1) {
                ContentValues values = new ContentValues();
                values.put("combine", String.join(",", rids));
                if (db.update("bill_record", values, "rid=?", new String[]{Long.toString(main)}) != 1)
                    throw new IllegalStateException("Payment relation failed");
            }
            updateDataHash();
            db.setTransactionSuccessful();
            return main;
        } catch (Exception e) {
            FileLogger.getInstance().logAsync("Db.insertCombinedBill failed type=%s", e.getClass().getSimpleName());
            return -1L;
        } finally {
            // Runs on success and on failure; without setTransactionSuccessful, ending the
            // transaction rolls back every row from this call.
            if (db != null && db.isOpen() && db.inTransaction()) db.endTransaction();
        }
    }

    /**
     * Adds one bill_tag_rel row for each id in a comma-separated list; a repeated id gives a
     * repeated row. Meant to run inside the caller's transaction, so a parse or insert error
     * undoes the bill.
     */
    public final void insertTagRel(long billId, String tags) throws NumberFormatException {
        if (tags == null || tags.isEmpty()) return;
        List<Integer> tagids = Arrays.stream(tags.split(","))
                .map(Integer::parseInt)
                .collect(Collectors.toList());
        for (int i : tagids) {
            ContentValues tagRel = new ContentValues();
            tagRel.put("billId", billId);
            tagRel.put("tagId", i);
            db.insertOrThrow("bill_tag_rel", null, tagRel);
        }
    }

    /**
     * Accepts either split JSON or a single legacy member id. Parsed JSON must be valid and its
     * total must equal the bill amount rounded to cents, and then each member gets its own amount.
     * A value that starts with "{" but fails to parse is rejected. A plain positive integer such
     * as "7" gives one row for member 7 with the full bill amount. Any other text, or an id of 0
     * or less, adds nothing.
     */
    public final void insertMemberSplit(long billId, String memberValue, Double billAmount) {
        if (memberValue == null || memberValue.isEmpty()) return;
        Splitter splitConfig = Splitter.fromJson(memberValue);
        if (splitConfig != null) {
            if (!splitConfig.isValid() || billAmount == null
                    || splitConfig.total != Splitter.roundCents(billAmount)) {
                throw new IllegalArgumentException("Member split does not match bill amount");
            }
            for (Splitter.Member split : splitConfig.members) {
                insertMemberRel(billId, split.memberId, split.amount);
            }
            return;
        }
        if (memberValue.trim().startsWith("{")) {
            throw new IllegalArgumentException("Invalid member split");
        }
        try {
            int legacyMemberId = Integer.parseInt(memberValue.trim());
            if (legacyMemberId > 0) insertMemberRel(billId, legacyMemberId, billAmount);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Inserts one member share row and throws on failure, so the caller's transaction is rolled
     * back.
     */
    public final void insertMemberRel(long billId, int memberId, Double amount) {
        ContentValues rel = new ContentValues();
        rel.put("billId", billId);
        rel.put("memberId", memberId);
        rel.put("amount", amount);
        db.insertOrThrow("bill_member_rel", null, rel);
    }

    /**
     * Changes bill.tid in place only when income is 3, and leaves other bills untouched. It sets
     * 497, or 498 when the target account exists and has isCredit 1; a missing target id or a
     * missing account keeps 497.
     */
    public final void adjustBillType(BillRecord bill) {
        // 收支类型为3时，按目标账户是否为信用账户设置分类
        if (bill.income == 3) {
            bill.tid = 497;
            if (bill.toCid != null) {
                Account cash = getCash(bill.toCid);
                if (cash != null && cash.isCredit == 1) {
                    bill.tid = 498;
                }
            }
        }
    }

    /**
     * Writes a newly computed hash under "kv_data_hash" with replace, so the value is inserted or
     * overwritten. There is no open check here, so callers check the database first, and every
     * caller shown runs it inside its own write transaction.
     */
    public final void updateDataHash() {
        String hashValue = DataHash.compute();
        ContentValues hashValues = new ContentValues();
        hashValues.put("value", hashValue);
        hashValues.put("key", "kv_data_hash");
        db.replaceOrThrow("app_kv", null, hashValues);
    }

    public synchronized boolean supportsBillContact() {
        if (db == null || !db.isOpen()) return false;
        try {
            Cursor cursor = db.rawQuery("PRAGMA table_info(bill_record)", null);
            try {
                int nameIndex = cursor != null ? cursor.getColumnIndex("name") : -1;
                if (cursor != null && nameIndex >= 0 && cursor.moveToFirst()) {
                    do {
                        if ("contact".equals(cursor.getString(nameIndex))) return true;
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            FileLogger.getInstance().logException("Db.supportsBillContact", e);
        }
        return false;
    }

    /**
     * Treats a bill as already recorded if any bill_record row lies within 60 seconds either side
     * of the timestamp and has the same amount rounded to two decimals. For example, a timestamp
     * of 1,000,000 ms checks billTime from 940,000 to 1,060,000. The query does not look at the
     * del flag. A failed query gives false, so a duplicate check never blocks the caller.
     */
    public synchronized boolean billExists(long timestamp, double amount) {
        if (db == null || !db.isOpen()) return false;
        try {
            long windowMillis = 60 * 1000;
            Cursor cursor = db.rawQuery(
                    "SELECT 1 FROM bill_record WHERE billTime >= ? AND billTime <= ? AND ROUND(amount, 2) = ROUND(?, 2) LIMIT 1",
                    new String[]{
                            String.valueOf(timestamp - windowMillis),
                            String.valueOf(timestamp + windowMillis),
                            String.valueOf(amount)
                    }
            );

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            // 查询失败时返回false，继续当前流程
        }
        return false;
    }

    /**
     * -1 means the database is closed or the query failed, which keeps it apart from a real count
     * of 0.
     */
    public synchronized int countAutoBills() {
        if (db == null || !db.isOpen()) return -1;
        try {
            Cursor cursor = db.rawQuery("SELECT count(*) FROM bill_record WHERE isAuto=1", null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            // 查询失败
        }
        return -1;
    }
}
