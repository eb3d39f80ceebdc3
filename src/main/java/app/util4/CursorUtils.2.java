/*
 * Reads a string column by name, returning null when the cursor has no such column.
 */
package app.util4;

import android.database.Cursor;

public class CursorUtils {
	public static String getStringOrNull(Cursor cursor, String columnKey) {
		int columnIndex = cursor.getColumnIndex(columnKey);
		return columnIndex == -1 ? null : cursor.getString(columnIndex);
	}
}
