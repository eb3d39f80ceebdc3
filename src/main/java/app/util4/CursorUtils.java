/*
 * Reads a string column by name and returns null when the cursor has no such column.
 */
package app.util4;

import android.database.Cursor;

public class CursorUtils {

    public static String getStringOrNull(Cursor c, String name) {
        int index = c.getColumnIndex(name);
        if (index == -1)
            return null;
        return c.getString(index);
    }
}
