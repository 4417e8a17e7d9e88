/*
 * Maps one bill_record row to a Gson-annotated object and back: fromCursor reads every persisted
 * field by column name, and toContentValues writes the same set except rid. nativePayments is
 * never loaded from or written to the database here, so it only holds data that is set in code or
 * by Gson. The amount helpers combine amount and discount into a net value and push it into the
 * members split through Splitter, while getMemberCount reads members only when it is a bare count.
 */
package ledger;

import android.database.Cursor;

import java.util.List;

import accessibility.rule.sync.Splitter;
import accessibility.rule.sync.SplitItem;
import app.db.CursorReader;
import com.google.gson.annotations.SerializedName;

/**
 * 账单记录实体，映射表 bill_record。
 */
public class BillRecord {
    /**
     * Table name for callers; fromCursor and toContentValues do not use it.
     */
    public static final String TABLE_NAME = "bill_record";

    /**
     * Read by fromCursor but left out of toContentValues, so the values produced for writing never
     * carry the row ID.
     */
    @SerializedName("rid")
    public Integer rid;
    /** 所属账本 ID */
    @SerializedName("bid")
    public Integer bid;
    /** 资金账户 ID */
    @SerializedName("cid")
    public Integer cid;
    /** 转入账户 ID */
    @SerializedName("toCid")
    public Integer toCid;
    /** 分类 ID */
    @SerializedName("tid")
    public Integer tid;
    /** 账单类型，默认 2 */
    @SerializedName("income")
    public int income = 2;
    /** 账单时间 */
    @SerializedName("billTime")
    public Long billTime;
    /** 金额 */
    @SerializedName("amount")
    public Double amount;
    /** 退款金额 */
    @SerializedName("refundAmount")
    public Double refundAmount;
    /** 基准货币代码 */
    @SerializedName("baseCode")
    public String baseCode;
    /** 当前货币代码 */
    @SerializedName("currencyCode")
    public String currencyCode;
    /** 当前货币下的金额 */
    @SerializedName("currencyAmount")
    public Double currencyAmount;
    /** 付款货币代码 */
    @SerializedName("payCode")
    public String payCode;
    /** 付款货币下的金额 */
    @SerializedName("payAmount")
    public Double payAmount;
    /** 汇率 */
    @SerializedName("exchangerate")
    public Double exchangeRate;
    /** 备注 */
    @SerializedName("remark")
    public String remark;
    /** 照片 */
    @SerializedName("photos")
    public String photos;
    /**
     * Copied through unchanged by toContentValues; nothing here sets the current time.
     */
    @SerializedName("createTime")
    public Long createTime;
    @SerializedName("modifyTime")
    public Long modifyTime;
    @SerializedName("extend1")
    public String extend1;
    @SerializedName("extend2")
    public String extend2;
    @SerializedName("extend3")
    public String extend3;
    /**
     * Opaque text carried through reads and writes without parsing, like extend1 to extend3.
     */
    @SerializedName("extra")
    public String extra;
    /** 是否可报销 */
    @SerializedName("canReimbursement")
    public Integer canReimbursement;
    /** 报销账本 ID */
    @SerializedName("rbid")
    public Integer rbid;
    /** 是否排除预算统计 */
    @SerializedName("excludeBudget")
    public Integer excludeBudget;

    /** 标签 */
    @SerializedName("tags")
    public String tags;
    /** 付款明细列表 */
    @SerializedName("nativePayments")
    public List<SplitItem> nativePayments;
    /** 付款人 */
    @SerializedName("payer")
    public String payer;
    /** 折扣金额 */
    @SerializedName("discount")
    public Double discount;
    /**
     * Opaque text passed through a round trip unchanged; no helper here interprets it.
     */
    @SerializedName("combine")
    public String combine;
    /** 分摊成员信息：可能是 JSON，也可能是纯数字 */
    @SerializedName("members")
    public String members;
    /**
     * Boxed ID copied through fromCursor and toContentValues unchanged.
     */
    @SerializedName("insId")
    public Integer insId;
    /** 同步账本 ID */
    @SerializedName("sBid")
    public String sBid;
    /** 同步记录 ID */
    @SerializedName("sRid")
    public String sRid;
    /** 创建者用户 ID */
    @SerializedName("creator")
    public Integer creator;
    /** 最后更新者用户 ID */
    @SerializedName("updator")
    public Integer updator;
    /**
     * Boxed flag that is read and written with no fallback value.
     */
    @SerializedName("unsync")
    public Integer unsync;
    @SerializedName("cRid")
    public String cRid;
    /** 是否自动记账产生 */
    @SerializedName("isAuto")
    public Integer isAuto;

    /** 联系人 */
    @SerializedName("contact")
    public Integer contact;
    /** 商家 ID */
    @SerializedName("merchantId")
    public Integer merchantId;

    /**
     * Leaves income at its field initializer of 2.
     */
    public BillRecord() {}

    /**
     * Sets income to the given code instead of the default 2; fromCursor passes 2 here and then
     * overwrites it from the row.
     */
    public BillRecord(int type) {
        this.income = type;
    }

    /**
     * Reads every persisted field by name from the cursor's current row; income is the only read
     * with a fallback, again 2. nativePayments is not read, so it stays null and hasPayments
     * returns false for a freshly loaded record.
     */
    public static BillRecord fromCursor(Cursor cursor) {
        BillRecord record = new BillRecord(2);
        record.rid = CursorReader.getInteger(cursor, "rid");
        record.bid = CursorReader.getInteger(cursor, "bid");
        record.cid = CursorReader.getInteger(cursor, "cid");
        record.toCid = CursorReader.getInteger(cursor, "toCid");
        record.tid = CursorReader.getInteger(cursor, "tid");
        record.income = CursorReader.getIntOrDefault(cursor, "income", 2);
        record.billTime = CursorReader.getLong(cursor, "billTime");
        record.amount = CursorReader.getDouble(cursor, "amount");
        record.refundAmount = CursorReader.getDouble(cursor, "refundAmount");
        record.baseCode = CursorReader.getString(cursor, "baseCode");
        record.currencyCode = CursorReader.getString(cursor, "currencyCode");
        record.currencyAmount = CursorReader.getDouble(cursor, "currencyAmount");
        record.payCode = CursorReader.getString(cursor, "payCode");
        record.payAmount = CursorReader.getDouble(cursor, "payAmount");
        // The column and the Gson key are the lowercase exchangerate, while the field is
        // exchangeRate; toContentValues uses the same lowercase key, so reads and writes match.
        record.exchangeRate = CursorReader.getDouble(cursor, "exchangerate");
        record.remark = CursorReader.getString(cursor, "remark");
        record.photos = CursorReader.getString(cursor, "photos");
        record.createTime = CursorReader.getLong(cursor, "createTime");
        record.modifyTime = CursorReader.getLong(cursor, "modifyTime");
        record.extend1 = CursorReader.getString(cursor, "extend1");
        record.extend2 = CursorReader.getString(cursor, "extend2");
        record.extend3 = CursorReader.getString(cursor, "extend3");
        record.extra = CursorReader.getString(cursor, "extra");
        record.canReimbursement = CursorReader.getInteger(cursor, "canReimbursement");
        record.rbid = CursorReader.getInteger(cursor, "rbid");
        record.excludeBudget = CursorReader.getInteger(cursor, "excludeBudget");
        // noStatistics is declared at the end of the class but is read here like the other
        // columns.
        record.noStatistics = CursorReader.getInteger(cursor, "noStatistics");
        record.tags = CursorReader.getString(cursor, "tags");
        record.members = CursorReader.getString(cursor, "members");
        record.payer = CursorReader.getString(cursor, "payer");
        record.discount = CursorReader.getDouble(cursor, "discount");
        record.combine = CursorReader.getString(cursor, "combine");
        record.insId = CursorReader.getInteger(cursor, "insId");
        record.sBid = CursorReader.getString(cursor, "sBid");
        record.sRid = CursorReader.getString(cursor, "sRid");
        record.creator = CursorReader.getInteger(cursor, "creator");
        record.updator = CursorReader.getInteger(cursor, "updator");
        record.unsync = CursorReader.getInteger(cursor, "unsync");
        record.cRid = CursorReader.getString(cursor, "cRid");
        record.isAuto = CursorReader.getInteger(cursor, "isAuto");
        record.contact = CursorReader.getInteger(cursor, "contact");
        record.merchantId = CursorReader.getInteger(cursor, "merchantId");
        return record;
    }

    /**
     * Builds ContentValues through CursorReader.putValue with the same column names, in the same
     * order, that fromCursor reads, except that rid is omitted and nativePayments is not
     * persisted. A new field needs a line both here and in fromCursor to survive a round trip.
     */
    public android.content.ContentValues toContentValues() {
        android.content.ContentValues values = new android.content.ContentValues();
        CursorReader.putValue(values, "bid", bid);
        CursorReader.putValue(values, "cid", cid);
        CursorReader.putValue(values, "toCid", toCid);
        CursorReader.putValue(values, "tid", tid);
        CursorReader.putValue(values, "income", income);
        CursorReader.putValue(values, "billTime", billTime);
        CursorReader.putValue(values, "amount", amount);
        CursorReader.putValue(values, "refundAmount", refundAmount);
        CursorReader.putValue(values, "baseCode", baseCode);
        CursorReader.putValue(values, "currencyCode", currencyCode);
        CursorReader.putValue(values, "currencyAmount", currencyAmount);
        CursorReader.putValue(values, "payCode", payCode);
        CursorReader.putValue(values, "payAmount", payAmount);
        // This lowercase key must match the one that fromCursor reads.
        CursorReader.putValue(values, "exchangerate", exchangeRate);
        CursorReader.putValue(values, "remark", remark);
        CursorReader.putValue(values, "photos", photos);
        CursorReader.putValue(values, "createTime", createTime);
        CursorReader.putValue(values, "modifyTime", modifyTime);
        CursorReader.putValue(values, "extend1", extend1);
        CursorReader.putValue(values, "extend2", extend2);
        CursorReader.putValue(values, "extend3", extend3);
        CursorReader.putValue(values, "extra", extra);
        CursorReader.putValue(values, "canReimbursement", canReimbursement);
        CursorReader.putValue(values, "rbid", rbid);
        CursorReader.putValue(values, "excludeBudget", excludeBudget);
        CursorReader.putValue(values, "noStatistics", noStatistics);
        CursorReader.putValue(values, "tags", tags);
        CursorReader.putValue(values, "members", members);
        CursorReader.putValue(values, "payer", payer);
        CursorReader.putValue(values, "discount", discount);
        CursorReader.putValue(values, "combine", combine);
        CursorReader.putValue(values, "insId", insId);
        CursorReader.putValue(values, "sBid", sBid);
        CursorReader.putValue(values, "sRid", sRid);
        CursorReader.putValue(values, "creator", creator);
        CursorReader.putValue(values, "updator", updator);
        CursorReader.putValue(values, "unsync", unsync);
        CursorReader.putValue(values, "cRid", cRid);
        CursorReader.putValue(values, "isAuto", isAuto);
        CursorReader.putValue(values, "contact", contact);
        CursorReader.putValue(values, "merchantId", merchantId);
        return values;
    }


    // ──────────────────────────────────────────────────────────────────
    // nativePayments 工具方法
    // ──────────────────────────────────────────────────────────────────

    /** 是否有付款明细 */
    public boolean hasPayments() {
        // Null and an empty list both count as no payments; for example, a one-item list gives
        // true here while hasMultiplePayments gives false.
        return nativePayments != null && !nativePayments.isEmpty();
    }

    /** 付款明细是否超过 1 条 */
    public boolean hasMultiplePayments() {
        // A null list returns false without calling size, so callers need no separate null check.
        return nativePayments != null && nativePayments.size() > 1;
    }

    /**
     * 获取净额（amount − discount），最小为 0，并经 Splitter 取整。
     *
     * @return 净额（最小值为 0，不会为负数）
     */
    public double getNetAmount() {
        // A null amount or discount counts as 0; for example, amount null with discount 5 gives 0
        // - 5, which the max below raises to 0.
        double amt = amount != null ? amount : 0.0;
        double disc = discount != null ? discount : 0.0;
        // Clamps before rounding, so a discount larger than the amount never yields a negative
        // net: amount 10.0 with discount 12.5 gives max(0, -2.5) = 0, which then goes through
        // Splitter.roundCents.
        return Splitter.roundCents(Math.max(0.0, amt - disc));
    }

    /**
     * 用 {@link #getNetAmount()} 重设 {@link #members} 中的分摊总额并回写。
     * <p>
     * members 无法解析时不做处理。
     */
    public void applyNetAmountToMembers() {
        // Splitter.fromJson parses the members text; a null result returns early, so a members
        // value it cannot parse is kept as it was.
        Splitter s = Splitter.fromJson(members);
        if (s == null) return;
        // The total is set on the parsed splitter before it is serialized back, so members is
        // replaced only by text that already carries the net amount.
        s.setTotal(getNetAmount());
        members = s.toJson();
    }

    /**
     * 获取分摊成员人数。
     *
     * @return members 为正整数时返回该数，否则返回 null
     */
    public Integer getMemberCount() {
        // Null members means no count; any other text is accepted only as a bare integer.
        if (members == null) {
            return null;
        }
        // JSON text, decimals or values beyond int range, such as 99999999999, throw
        // NumberFormatException here and are reported as null.
        try {
            // trim lets padded text parse, so " 3 " gives 3; zero or negative values such as "0"
            // or "-2" yield null rather than a count.
            int count = Integer.parseInt(members.trim());
            return count > 0 ? count : null;
        } catch (NumberFormatException e) {
            // 不是整数
            return null;
        }
    }

    /** 是否不参与统计 */
    @SerializedName("noStatistics")
    public Integer noStatistics;
}
