package ledger;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

import app.db.CursorReader;

/**
 * 成员实体，映射表 member；添加成员的表单也用它。
 */
public class FormState {
    public static final String TABLE_NAME = "member";

    /** 成员 ID；0 表示“无成员” */
    @SerializedName("mid")
    public Integer id;
    @SerializedName("name")
    public String name;
    /** 头像 */
    @SerializedName("image")
    public String imageUrl;
    /** 所属分组（common_group type 8） */
    @SerializedName("cmgid")
    public Integer groupId;
    /** 同步账本 ID */
    @SerializedName("sBid")
    public String bookSid;
    /** del：null 为正常，1 为已删除 */
    @SerializedName("del")
    public Integer status;

    /** Set by the lists that show the row, never read from the table. */
    public String iconUrl;
    /** 1 marks the "新增" entry; 0 shows the unknown image. */
    public Integer kind;
    public Integer type;

    public static FormState fromCursor(Cursor cursor) {
        FormState member = new FormState();
        member.id = CursorReader.getInteger(cursor, "mid");
        member.name = CursorReader.getString(cursor, "name");
        member.imageUrl = CursorReader.getString(cursor, "image");
        member.groupId = CursorReader.getInteger(cursor, "cmgid");
        member.bookSid = CursorReader.getString(cursor, "sBid");
        member.status = CursorReader.getInteger(cursor, "del");
        return member;
    }
}
