package ledger;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.db.CursorReader;
import com.google.gson.annotations.SerializedName;
import app.util.ListStreams;

/**
 * 账单类型（分类）实体，映射表 bill_type。
 *
 * 二级分类说明：
 *   - fatherTid > 0 表示二级分类（指向父 tid）
 *   - 分类树在内存中构建，见 arrangeTree()
 *
 * 前缀支持：
 *   - hasEmojiPrefix() 通过 extend1 字段判断 name 是否带前缀字符
 *   - getDisplayName() 返回去掉前缀后的文本
 *   - getFirstCodePoint() 返回第一个"字符"（按 codePoint 计算）
 */
public class BillType {
    public static final String TABLE_NAME = "bill_type";
    @SerializedName("tid")
    public Integer tid;
    /** 父类型 ID；>0 表示二级分类（指向父 tid） */
    @SerializedName("fatherTid")
    public Integer fatherTid;
    /** 分类名称 */
    @SerializedName("name")
    public String name;
    /** 图标 */
    @SerializedName("icon")
    public String icon;
    /** 收支类型 */
    @SerializedName("income")
    public Integer income;
    @SerializedName("del")
    public Integer del;
    /** 排序依据 */
    @SerializedName("count")
    public Integer count;
    @SerializedName("createTime")
    public Long createTime;
    @SerializedName("noStatistics")
    public Integer noStatistics;
    /** 为 "1" 时表示 name 带前缀字符 */
    @SerializedName("extend1")
    public String extend1;
    @SerializedName("extend2")
    public String extend2;
    /** 同步分类 ID */
    @SerializedName("sTid")
    public String sTid;
    /** 同步父分类 ID */
    @SerializedName("spTid")
    public String spTid;
    /** 同步账本 ID */
    @SerializedName("sBid")
    public String sBid;

    /** 父分类引用 */
    public BillType parent;
    /** 子分类列表（arrangeTree 中填充） */
    public List<BillType> children = new ArrayList<>();

    /**
     * Only column fields are read. parent stays null and children stays empty until arrangeTree
     * runs.
     */
    public static BillType fromCursor(Cursor cursor) {
        BillType billType = new BillType();
        billType.tid = CursorReader.getInteger(cursor, "tid");
        billType.fatherTid = CursorReader.getInteger(cursor, "fatherTid");
        billType.name = CursorReader.getString(cursor, "name");
        billType.icon = CursorReader.getString(cursor, "icon");
        billType.income = CursorReader.getInteger(cursor, "income");
        billType.del = CursorReader.getInteger(cursor, "del");
        billType.count = CursorReader.getInteger(cursor, "count");
        billType.createTime = CursorReader.getLong(cursor, "createTime");
        billType.noStatistics = CursorReader.getInteger(cursor, "noStatistics");
        billType.extend1 = CursorReader.getString(cursor, "extend1");
        billType.extend2 = CursorReader.getString(cursor, "extend2");
        billType.sTid = CursorReader.getString(cursor, "sTid");
        billType.spTid = CursorReader.getString(cursor, "spTid");
        billType.sBid = CursorReader.getString(cursor, "sBid");
        return billType;
    }

    /**
     * 将 flat list 中的子分类与父分类组装为树结构。
     * <p>
     * 算法：
     * <ol>
     *   <li>用 stream 构建 tid→BillType 的 Map，用于父分类查找</li>
     *   <li>遍历全部类型：有父的归入对应 children；无父的加入顶级列表</li>
     *   <li>排序：顶级分类按 count 升序、每个顶级分类的子列表也按 count 升序</li>
     * </ol>
     *
     * @param flatList 全部分类的平铺列表（包含顶级和二级分类）
     * @return 顶级分类列表（各自包含 children 子列表）
     */
    public static List<BillType> arrangeTree(List<BillType> flatList) {
        // Collectors.toMap throws IllegalStateException if two entries share a tid, so flatList
        // must hold each tid once.
        Map<Integer, BillType> idMap = ListStreams.stream(flatList)
                .collect(Collectors.toMap(bt -> bt.tid, bt -> bt));
        List<BillType> topList = new ArrayList<>();
        for (BillType bt : flatList) {
            if (bt.hasParent()) {
                // If the parent tid has no entry in the list, the child is kept at the top level,
                // so it is not lost.
                BillType parent = idMap.get(bt.fatherTid);
                if (parent != null) {
                    // Children are appended without clearing first. Running this again on the same
                    // objects adds each child twice.
                    parent.children.add(bt);
                } else {
                    // 父分类不存在，作为顶级分类保留
                    topList.add(bt);
                }
            } else {
                topList.add(bt);
            }
        }
        // 按 count 升序排列，null 视为 0
        topList.sort(Comparator.comparing(bt -> bt.count == null ? 0 : bt.count));
        for (BillType parent : topList) {
            // Only the children of top-level entries are sorted. A child nested under another
            // child stays in input order.
            if (parent.children != null && !parent.children.isEmpty()) {
                parent.children.sort(Comparator.comparing(bt -> bt.count == null ? 0 : bt.count));
            }
        }
        return topList;
    }

    // ─── 视觉渲染辅助方法 ────────────────────────────────────────────

    /**
     * 获取分类显示名称。
     * <p>
     * hasEmojiPrefix 为 true 时返回 name 第一个字符之后的部分（name 为空时返回空字符串）；
     * 否则返回完整 name。
     *
     * @return 显示名称（不含前缀）
     */
    public String getDisplayName() {
        if (hasEmojiPrefix()) {
            if (name != null && !name.isEmpty()) {
                // Uses the code point so a surrogate pair is removed whole. For example, "🍔Food"
                // (two chars for the emoji) yields "Food".
                int cp = name.codePointAt(0);
                return name.substring(Character.charCount(cp));
            }
            // Returns "" when the prefix flag is set but name is null or empty.
            return "";
        }
        // Returns name unchanged, which may be null.
        return name;
    }

    /**
     * 获取 name 第一个"字符"。
     * <p>
     * 使用 codePointAt(0) + charCount()，避免截断 surrogate pair。
     *
     * @return 第一个 codePoint 对应的完整字符，或空字符串
     */
    public String getFirstCodePoint() {
        // Returns "" for both null and empty name.
        if (name == null || name.isEmpty()) {
            return "";
        }
        int cp = name.codePointAt(0);
        int charCount = Character.charCount(cp);
        return name.substring(0, charCount);
    }

    // ─── 判断方法 ────────────────────────────────────────────────────

    /** sTid 是否为空 */
    public boolean hasNoSTid() {
        return sTid == null || sTid.isEmpty();
    }

    /** sTid 是否非空 */
    public boolean hasSTid() {
        return !hasNoSTid();
    }

    /** 是否是二级分类（fatherTid > 0 表示有父类型） */
    public boolean hasParent() {
        // Zero, negative or null fatherTid all mean top-level.
        return fatherTid != null && fatherTid > 0;
    }

    /** name 是否带前缀字符（extend1 为 "1"） */
    public boolean hasEmojiPrefix() {
        // Calling equals on the literal avoids a NullPointerException when extend1 is null.
        return "1".equals(extend1);
    }
}
