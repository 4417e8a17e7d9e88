/*
 * Maps one row of bill_book to a Gson-annotated object; fromCursor reads every field by column
 * name through CursorReader, all as boxed values with no fallbacks. Two helpers derive flags from
 * the loaded fields without going back to the database.
 */
package ledger;

import android.database.Cursor;

import app.db.CursorReader;
import com.google.gson.annotations.SerializedName;

/**
 * 账本实体，映射表 bill_book。
 */
public class BillBook {
    /**
     * Table name for callers building queries; nothing inside this class references it.
     */
    public static final String TABLE_NAME = "bill_book";

    /** 账本 ID */
    @SerializedName("bid")
    public Integer bid;
    /** 账本名称 */
    @SerializedName("name")
    public String name = "";
    /** 内置图标 */
    @SerializedName("assetIcon")
    public String assetIcon;
    /** 自定义图标 */
    @SerializedName("customIcon")
    public String customIcon;
    /** 前景色 */
    @SerializedName("foreColor")
    public Integer foreColor;
    /**
     * Stored and read as raw text; nothing here parses it.
     */
    @SerializedName("types")
    public String types;
    /** 预算 */
    @SerializedName("budget")
    public Double budget;
    /** 月度预算 */
    @SerializedName("monthBudget")
    public Double monthBudget;
    @SerializedName("sort")
    public Integer sort;
    /** 是否已删除 */
    @SerializedName("del")
    public Integer del;
    /**
     * Boxed Long, so it can hold null rather than defaulting to 0.
     */
    @SerializedName("createTime")
    public Long createTime;

    /** 账本类型 */
    @SerializedName("bookType")
    public Integer bookType;
    /** 同步账本 ID */
    @SerializedName("sBid")
    public String sBid;
    /** 创建者用户 ID */
    @SerializedName("ownerUser")
    public Integer ownerUser;
    /** 最后修改者用户 ID */
    @SerializedName("modifiedBy")
    public Integer modifiedBy;
    /** 同步成员 ID 列表 */
    @SerializedName("sMids")
    public String sMids;
    /** 最后修改时间 */
    @SerializedName("modifyTime")
    public Long modifyTime;
    /** 最后同步时间 */
    @SerializedName("syncTime")
    public Long syncTime;
    /**
     * Free text that is read and serialized as-is; nothing in this class interprets extend1 or
     * extend2.
     */
    @SerializedName("extend1")
    public String extend1;
    @SerializedName("extend2")
    public String extend2;

    /**
     * Builds a new BillBook from the cursor's current row and replaces the empty-string name
     * default with whatever getString returns.
     */
    public static BillBook fromCursor(Cursor cursor) {
        BillBook book = new BillBook();
        book.bid = CursorReader.getInteger(cursor, "bid");
        book.name = CursorReader.getString(cursor, "name");
        book.assetIcon = CursorReader.getString(cursor, "assetIcon");
        book.customIcon = CursorReader.getString(cursor, "customIcon");
        book.foreColor = CursorReader.getInteger(cursor, "foreColor");
        book.budget = CursorReader.getDouble(cursor, "budget");
        book.monthBudget = CursorReader.getDouble(cursor, "monthBudget");
        book.types = CursorReader.getString(cursor, "types");
        book.sort = CursorReader.getInteger(cursor, "sort");
        book.del = CursorReader.getInteger(cursor, "del");
        book.createTime = CursorReader.getLong(cursor, "createTime");
        book.bookType = CursorReader.getInteger(cursor, "bookType");
        book.sBid = CursorReader.getString(cursor, "sBid");
        book.ownerUser = CursorReader.getInteger(cursor, "ownerUser");
        book.modifiedBy = CursorReader.getInteger(cursor, "modifiedBy");
        book.sMids = CursorReader.getString(cursor, "sMids");
        book.modifyTime = CursorReader.getLong(cursor, "modifyTime");
        book.syncTime = CursorReader.getLong(cursor, "syncTime");
        book.extend1 = CursorReader.getString(cursor, "extend1");
        book.extend2 = CursorReader.getString(cursor, "extend2");
        return book;
    }

    /** 是否是主账本（bookType == 1） */
    public boolean isPrimaryBook() {
        // Checks for null before comparing, so an unset bookType returns false instead of throwing
        // on unboxing; for example, null gives false, 1 gives true and 2 gives false.
        return bookType != null && bookType == 1;
    }

    /** 是否有同步 ID */
    public boolean hasSyncId() {
        // Treats both null and the empty string as having no sync ID; a string of spaces still
        // counts as present, because isEmpty does not trim.
        return sBid != null && !sBid.isEmpty();
    }
}
