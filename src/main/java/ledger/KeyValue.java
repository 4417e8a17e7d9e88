/*
 * Maps one app_kv row to a key and a text value; fromCursor reads both columns by name.
 */
package ledger;

import android.database.Cursor;

import app.db.CursorReader;
import com.google.gson.annotations.SerializedName;

/**
 * 键值配置实体，映射表 app_kv。
 */
public class KeyValue {
    public static final String TABLE_NAME = "app_kv";
    /**
     * Key names for entries stored in app_kv; their values are kept as text, and nothing here
     * parses them.
     */
    public static final String KEY_AUTO_IGNORE_REMARK  = "kv_auto_ignore_remark";
    public static final String KEY_AUTO_DEF_BID        = "kv_auto_def_bid";
    public static final String KEY_AUTO_CATEGORY_INDEX = "kv_auto_category_index";

    /** 键名 */
    @SerializedName("key")
    public String key = "";
    /** 值 */
    @SerializedName("value")
    public String value;

    /**
     * Replaces the empty-string key default with the value read from the row.
     */
    public static KeyValue fromCursor(Cursor cursor) {
        KeyValue keyValue = new KeyValue();
        keyValue.key = CursorReader.getString(cursor, "key");
        keyValue.value = CursorReader.getString(cursor, "value");
        return keyValue;
    }

}
