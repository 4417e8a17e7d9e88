package ledger;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.db.CursorReader;
import annotation.ColumnName;

/**
 * selected and children have no column mapping. They are in-memory state only.
 */
public class AccountGroup {
    @ColumnName("cgid")
    public Integer cgid;
    @ColumnName("name")
    public String name = "";
    @ColumnName("sort")
    public Integer sort;
    @ColumnName("icon")
    public String icon;
    public boolean selected = false;
    public List<Account> children = new ArrayList<>();

    @ColumnName("sCgid")
    public String sCgid;
    @ColumnName("sBid")
    public String sBid;

    public static AccountGroup fromCursor(Cursor cursor) {
        AccountGroup group = new AccountGroup();
        group.cgid = CursorReader.getInteger(cursor, "cgid");
        group.name = CursorReader.getString(cursor, "name");
        group.sort = CursorReader.getInteger(cursor, "sort");
        group.icon = CursorReader.getString(cursor, "icon");
        group.sCgid = CursorReader.getString(cursor, "sCgid");
        group.sBid = CursorReader.getString(cursor, "sBid");
        // Each group gets its own empty list. Accounts are never loaded from this cursor row.
        group.children = new ArrayList<>();
        return group;
    }
}
