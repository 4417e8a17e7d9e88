package app.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Reads a cursor's columns by name. A column the table lacks (older databases miss newer columns)
 * or a SQL NULL gives null or the given default, never an exception.
 */
public final class CursorReader {
    private CursorReader() {
    }

    private static int column(Cursor cursor, String col) {
        int index = cursor.getColumnIndex(col);
        return index >= 0 && !cursor.isNull(index) ? index : -1;
    }

    public static String getString(Cursor cursor, String col) {
        int i = column(cursor, col);
        return i < 0 ? null : cursor.getString(i);
    }

    public static String readString(Cursor cursor, String col) {
        return getString(cursor, col);
    }

    public static Integer getInteger(Cursor cursor, String col) {
        int i = column(cursor, col);
        return i < 0 ? null : cursor.getInt(i);
    }

    public static Long getLong(Cursor cursor, String col) {
        int i = column(cursor, col);
        return i < 0 ? null : cursor.getLong(i);
    }

    public static Double getDouble(Cursor cursor, String col) {
        int i = column(cursor, col);
        return i < 0 ? null : cursor.getDouble(i);
    }

    public static int getIntOrDefault(Cursor cursor, String col, int def) {
        Integer value = getInteger(cursor, col);
        return value == null ? def : value;
    }

    public static double getDoubleOrDefault(Cursor cursor, String col, double def) {
        Double value = getDouble(cursor, col);
        return value == null ? def : value;
    }

    /** Null is written as SQL NULL, so the key is always present. */
    public static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else {
            values.put(key, value.toString());
        }
    }
}
