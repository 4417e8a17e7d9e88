/*
 * Maps one account-group row to an object that also holds in-memory state: a selection flag and a
 * list of child accounts that fromCursor leaves empty for callers to fill.
 */
package ledger;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.db.CursorReader;
import com.google.gson.annotations.SerializedName;

public class AccountGroup {
    @SerializedName("cgid")
    public Integer cgid;
    @SerializedName("name")
    public String name = "";
    @SerializedName("sort")
    public Integer sort;
    @SerializedName("icon")
    public String icon;
    /**
     * Has no column; fromCursor leaves it at false.
     */
    public boolean selected = false;
    public List<Account> children = new ArrayList<>();

    @SerializedName("sCgid")
    public String sCgid;
    @SerializedName("sBid")
    public String sBid;

    /**
     * Reads the group's columns by name and resets children to a new empty list, so a group loaded
     * from the database does not start with another group's children.
     */
    public static AccountGroup fromCursor(Cursor cursor) {
        AccountGroup group = new AccountGroup();
        group.cgid = CursorReader.getInteger(cursor, "cgid");
        group.name = CursorReader.getString(cursor, "name");
        group.sort = CursorReader.getInteger(cursor, "sort");
        group.icon = CursorReader.getString(cursor, "icon");
        group.sCgid = CursorReader.getString(cursor, "sCgid");
        group.sBid = CursorReader.getString(cursor, "sBid");
        group.children = new ArrayList<>();
        return group;
    }
}
