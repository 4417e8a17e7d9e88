/*
 * Maps one common_group row to a Gson-annotated object; fromCursor reads every field by column
 * name, and type holds an integer code that is compared against the TYPE_ constants.
 */
package ledger;

import android.database.Cursor;

import app.db.CursorReader;
import com.google.gson.annotations.SerializedName;

/**
 * 通用分组实体，映射表 common_group。
 */
public class CommonGroup {
    /**
     * Table name for callers; fromCursor does not use it.
     */
    public static final String TABLE_NAME = "common_group";

    /**
     * Plain int codes for comparing against type; nothing in this class checks that a loaded type
     * is one of them.
     */
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_8 = 8;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;

    @SerializedName("cmgid")
    public Integer cmgid;

    /** 分组类型（TYPE_1~TYPE_8） */
    @SerializedName("type")
    public Integer type;
    @SerializedName("name")
    public String name = "";

    @SerializedName("icon")
    public String icon;
    @SerializedName("date")
    public Long date;
    @SerializedName("sort")
    public Integer sort;

    @SerializedName("del")
    public Integer del;
    @SerializedName("ext")
    public String ext;

    /**
     * Builds a group from the cursor's current row with no fallback values, so boxed fields keep
     * whatever CursorReader returns and the empty-string name default is replaced.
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
