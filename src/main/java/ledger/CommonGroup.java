package ledger;

import android.database.Cursor;

import app.db.CursorReader;
import annotation.ColumnName;

/**
 * 通用分组实体，映射表 common_group。
 */
public class CommonGroup {
    public static final String TABLE_NAME = "common_group";

    /**
     * The constants cover 1–4 and 6–8. Their names carry only the number, so the meaning of each
     * type is not stated here.
     */
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_8 = 8;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;

    @ColumnName("cmgid")
    public Integer cmgid;

    /** 分组类型（TYPE_1~TYPE_8） */
    @ColumnName("type")
    public Integer type;
    @ColumnName("name")
    public String name = "";

    @ColumnName("icon")
    public String icon;
    @ColumnName("date")
    public Long date;
    @ColumnName("sort")
    public Integer sort;

    @ColumnName("del")
    public Integer del;
    @ColumnName("ext")
    public String ext;

    /**
     * Reads every mapped column by name. The "" default on name is replaced by the reader's
     * result.
     */
    public static CommonGroup fromCursor(Cursor cursor) {
        CommonGroup group = new CommonGroup();
        group.cmgid = CursorReader.getInteger(cursor, "cmgid");
        group.type = CursorReader.getInteger(cursor, "type");
        group.name = CursorReader.getString(cursor, "name");
        group.icon = CursorReader.getString(cursor, "icon");
        group.date = CursorReader.getLong(cursor, "date");
        group.sort = CursorReader.getInteger(cursor, "sort");
        group.del = CursorReader.getInteger(cursor, "del");
        group.ext = CursorReader.getString(cursor, "ext");
        return group;
    }
}
