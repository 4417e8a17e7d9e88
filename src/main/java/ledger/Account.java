/*
 * Maps one row of the cash table to a plain object whose public fields carry Gson names matching
 * the column names, so the same instance can be filled from the database or from JSON. fromCursor
 * reads every field except balance by column name through CursorReader: primitive fields get an
 * explicit fallback, while boxed fields take whatever the plain getters return.
 */
package ledger;

import android.database.Cursor;

import app.db.CursorReader;
import com.google.gson.annotations.SerializedName;

/**
 * 资金账户实体，映射表 cash。
 */
public class Account {
    /**
     * Table name for callers building queries; fromCursor itself does not use it.
     */
    public static final String TABLE_NAME = "cash";

    /**
     * Boxed, so an account can exist without an ID, unlike ctid, which is primitive and gets a
     * fallback of 0 on read.
     */
    @SerializedName("cid")
    public Integer cid;
    /**
     * Primitive, so fromCursor supplies 0 through getIntOrDefault rather than leaving it unset.
     */
    @SerializedName("ctid")
    public int ctid;
    /** 账户名称 */
    @SerializedName("name")
    public String name = "";
    /** 金额 */
    @SerializedName("amount")
    public double amount;
    /** 是否信用账户 */
    @SerializedName("isCredit")
    public int isCredit;
    /** 是否默认账户 */
    @SerializedName("def")
    public Integer def;
    /** 是否计入统计，读取时默认 1 */
    @SerializedName("reckon")
    public int reckon;
    /** 卡号 */
    @SerializedName("cardNo")
    public String cardNo;
    /** 备注 */
    @SerializedName("remark")
    public String remark;
    /** 别名 */
    @SerializedName("alias")
    public String alias;
    /** 账户货币 */
    @SerializedName("currency")
    public String currency;
    /** 账单日 */
    @SerializedName("outDay")
    public Integer outDay;
    /** 还款日 */
    @SerializedName("repayDay")
    public Integer repayDay;
    /** 信用额度 */
    @SerializedName("creditLimit")
    public Double creditLimit;
    /** 银行信息 */
    @SerializedName("bankInfo")
    public String bankInfo;
    /** 排序号 */
    @SerializedName("sort")
    public Integer sort;
    /** 是否排除预算 */
    @SerializedName("excludeBudget")
    public Integer excludeBudget;
    /**
     * Boxed flag read as-is with no fallback, unlike reckon.
     */
    @SerializedName("noStatistics")
    public Integer noStatistics;
    @SerializedName("createTime")
    public Long createTime;
    /** 状态 */
    @SerializedName("state")
    public Integer state;
    /** 所属账本 ID */
    @SerializedName("bid")
    public Integer bid;
    /** 同步账户 ID */
    @SerializedName("sCid")
    public String sCid;
    /** 同步账本 ID */
    @SerializedName("sBid")
    public String sBid;
    /** 同步账户分组 ID */
    @SerializedName("sCgid")
    public String sCgid;
    /**
     * Not read by fromCursor, so an instance built from a row keeps this empty-string initial
     * value until a caller sets it; Gson still maps it under balance.
     */
    @SerializedName("balance")
    public String balance = "";
    @SerializedName("customIcon")
    public String customIcon;
    @SerializedName("customColor")
    public Integer customColor;

    /**
     * Expects the cursor to be positioned on a row and looks up each column by name, so the column
     * order in the query does not matter.
     */
    public static Account fromCursor(Cursor cursor) {
        Account account = new Account();
        account.cid = CursorReader.getInteger(cursor, "cid");
        // Replaces the empty-string default with whatever getString returns, so the initial empty
        // string is not kept.
        account.name = CursorReader.getString(cursor, "name");
        account.ctid = CursorReader.getIntOrDefault(cursor, "ctid", 0);
        account.amount = CursorReader.getDoubleOrDefault(cursor, "amount", 0d);
        account.isCredit = CursorReader.getIntOrDefault(cursor, "isCredit", 0);
        account.def = CursorReader.getInteger(cursor, "def");
        // The only read here whose fallback is 1 rather than 0, which matches the field's
        // documented default; amount, for comparison, falls back to 0.0.
        account.reckon = CursorReader.getIntOrDefault(cursor, "reckon", 1);
        account.cardNo = CursorReader.getString(cursor, "cardNo");
        account.remark = CursorReader.getString(cursor, "remark");
        account.alias = CursorReader.getString(cursor, "alias");
        account.currency = CursorReader.getString(cursor, "currency");
        account.outDay = CursorReader.getInteger(cursor, "outDay");
        account.repayDay = CursorReader.getInteger(cursor, "repayDay");
        account.creditLimit = CursorReader.getDouble(cursor, "creditLimit");
        account.bankInfo = CursorReader.getString(cursor, "bankInfo");
        account.sort = CursorReader.getInteger(cursor, "sort");
        account.excludeBudget = CursorReader.getInteger(cursor, "excludeBudget");
        account.createTime = CursorReader.getLong(cursor, "createTime");
        account.noStatistics = CursorReader.getInteger(cursor, "noStatistics");
        account.state = CursorReader.getInteger(cursor, "state");
        account.bid = CursorReader.getInteger(cursor, "bid");
        account.sCid = CursorReader.getString(cursor, "sCid");
        account.sBid = CursorReader.getString(cursor, "sBid");
        account.sCgid = CursorReader.getString(cursor, "sCgid");
        account.customIcon = CursorReader.getString(cursor, "customIcon");
        account.customColor = CursorReader.getInteger(cursor, "customColor");
        return account;
    }

}
