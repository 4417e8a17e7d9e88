/*
 * Builds the SQLite file the database tests read. empty runs the schema script from the test
 * resources on a new file, create adds fixed rows and closes the file, and column reads a query
 * back as one string. The rows include deleted entries, a second book, an account with no name, an
 * account with an unknown group and child categories and tags, so queries can be checked for what
 * they leave out as well as what they return.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Test fixture: the app's database file made from the Flutter stand-in's schema, with a few rows. */
public final class SchemaDb {
    private SchemaDb() {
    }

    /** A new database file holding the schema and no rows, left open. */
    public static SQLiteDatabase empty(File file) throws Exception {
        // Removes any earlier file, so each call starts from a database with no rows from an
        // earlier run.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        String schema;
        try (InputStream in = SchemaDb.class.getResourceAsStream("/flutter/schema.sql")) {
            // The (?m) flag makes ^ and $ match at each line, so every line starting with -- is
            // blanked before the script is split.
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        }
        // Splitting on ; leaves blank text after the last statement, which is skipped, and execSQL
        // gets one statement at a time.
        for (String statement : schema.split(";")) {
            if (!statement.trim().isEmpty()) db.execSQL(statement);
        }
        return db;
    }

    public static File create(Context context) throws Exception {
        // The file sits in the app's files directory, not the databases directory, and callers
        // open it by its path.
        File file = new File(context.getFilesDir(), "bills.db");
        SQLiteDatabase db = empty(file);
        row(db, "bill_book", "bid", 1, "name", "日常");
        row(db, "bill_book", "bid", 2, "name", "旅行", "del", 0);
        row(db, "bill_book", "bid", 3, "name", "旧账本", "del", 1);
        row(db, "bill_book", "bid", 4, "name", "AA", "bookType", 1, "sBid", "aa1");
        row(db, "cash_group", "cgid", 1, "name", "储蓄", "sort", 2);
        row(db, "cash_group", "cgid", 2, "name", "信用", "sort", 1);
        row(db, "cash", "cid", 1, "name", "招商银行", "cardNo", "6225881234", "ctid", 1, "bid", 1);
        row(db, "cash", "cid", 2, "name", "微信", "alias", "零钱，wx", "ctid", 1, "bid", 1);
        row(db, "cash", "cid", 3, "name", "支付宝", "ctid", 2, "bid", 1);
        row(db, "cash", "cid", 4, "alias", "花呗信用", "ctid", 99, "bid", 1);
        row(db, "cash", "cid", 5, "name", "零钱通", "state", 1, "bid", 1);
        row(db, "cash", "cid", 6, "name", "旅行卡", "bid", 2);
        row(db, "app_kv", "key", "cash_balance", "value", "{\"1\":\"100.50\"}");
        row(db, "bill_type", "tid", 1, "name", "餐饮", "income", 0, "count", 2);
        row(db, "bill_type", "tid", 2, "name", "早餐", "fatherTid", 1, "income", 0);
        row(db, "bill_type", "tid", 3, "name", "工资", "income", 1);
        row(db, "bill_type", "tid", 4, "name", "早茶", "income", 0, "del", 1);
        row(db, "tag", "tagId", 1, "name", "出行");
        row(db, "tag", "tagId", 2, "name", "打车", "parentId", 1);
        row(db, "tag", "tagId", 3, "name", "地铁", "parentId", 1);
        row(db, "tag", "tagId", 4, "name", "团建", "sBid", "remote");
        row(db, "member", "mid", 1, "name", "我", "sort", 1);
        row(db, "member", "mid", 2, "name", "小王", "sort", 2, "cmgid", 5);
        row(db, "member", "mid", 3, "name", "老李", "del", 1);
        // Closed here, so the code under test opens the file itself.
        db.close();
        return file;
    }

    /**
     * Takes alternating column names and values; an Integer is stored as an integer and any other
     * value is cast to String, so a Long, for example, throws ClassCastException.
     */
    private static void row(SQLiteDatabase db, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Integer) values.put((String) pairs[i], (Integer) value);
            else values.put((String) pairs[i], (String) value);
        }
        // insertOrThrow throws on a constraint failure, so a bad fixture row stops the setup.
        db.insertOrThrow(table, null, values);
    }

    /** The first column of each row the query returns, joined by ",". */
    public static String column(SQLiteDatabase db, String sql, String... args) {
        StringBuilder out = new StringBuilder();
        // A comma goes before every value except the first, and a query with no rows gives an
        // empty string.
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) out.append(out.length() == 0 ? "" : ",").append(c.getString(0));
        }
        return out.toString();
    }
}
