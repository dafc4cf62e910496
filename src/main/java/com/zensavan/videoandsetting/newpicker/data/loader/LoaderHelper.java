/*
 * Reads one named column of the cursor's current row and returns it as the boxed type of
 * defaultValue. The value is converted from the column's stored SQLite type where a branch allows.
 * Any column that is missing, null, unparsable or has no matching branch yields defaultValue
 * itself, so callers can cast the result to the default's type.
 */
package com.zensavan.videoandsetting.newpicker.data.loader;

import android.database.Cursor;

import java.sql.Blob;

public class LoaderHelper {
    public static Object getValueFromCursor(Cursor cursor, String columnName, Object defaultValue) {
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column name,
            // and that is caught below to return the default.
            int columnIndex = cursor.getColumnIndexOrThrow(columnName);
            int checkType = cursor.getType(columnIndex);
            // FIELD_TYPE_NULL has no case, so null cells return defaultValue.
            switch (checkType) {
                case Cursor.FIELD_TYPE_BLOB:
                    if (defaultValue instanceof Blob) return cursor.getBlob(columnIndex);
                    break;

                case Cursor.FIELD_TYPE_FLOAT:
                    if (defaultValue instanceof Float) return cursor.getFloat(columnIndex);
                    if (defaultValue instanceof Double) return cursor.getDouble(columnIndex);
                    if (defaultValue instanceof Blob) return cursor.getBlob(columnIndex);
                    break;

                // An integer column read with a String default matches no branch and returns the
                // default; for example, reading DATA as an integer gives "".
                case Cursor.FIELD_TYPE_INTEGER:
                    if (defaultValue instanceof Long) return cursor.getLong(columnIndex);
                    if (defaultValue instanceof Integer) return cursor.getInt(columnIndex);
                    if (defaultValue instanceof Float) return cursor.getFloat(columnIndex);
                    if (defaultValue instanceof Double) return cursor.getDouble(columnIndex);
                    if (defaultValue instanceof Blob) return cursor.getBlob(columnIndex);
                    break;

                case Cursor.FIELD_TYPE_STRING:
                    // Numeric defaults parse the text. "42" with a Long default becomes 42L, while
                    // "abc" throws NumberFormatException and returns the default.
                    try {
                        String retStr = cursor.getString(columnIndex);
                        if (defaultValue instanceof String) return retStr;
                        if (defaultValue instanceof Long) return Long.valueOf(retStr);
                        if (defaultValue instanceof Integer) return Integer.valueOf(retStr);
                        if (defaultValue instanceof Double) return Double.valueOf(retStr);
                        if (defaultValue instanceof Float) return Float.valueOf(retStr);
                    } catch (NumberFormatException e) {
                        return defaultValue;
                    }
                    if (defaultValue instanceof Blob) return cursor.getBlob(columnIndex);
                    break;
            }
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
        // Reached when no branch in the matched case fits the default's type.
        return defaultValue;
    }
}
