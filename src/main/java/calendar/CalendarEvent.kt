package calendar

import android.content.ContentResolver
import android.provider.CalendarContract
import java.util.Calendar

/**
 * A calendar event that has not begun yet, read from the device calendar.
 */
class CalendarEvent(val title: String?, val begin: Calendar) {
    companion object {
        /**
         * Events that begin from now on, matching the selection when one is given. Without the
         * calendar permission there are none.
         */
        fun query(cr: ContentResolver, selection: String?, selectionArgs: Array<String?>): List<CalendarEvent> {
            val now = System.currentTimeMillis()
            var where = CalendarContract.Events.DTSTART + " >= " + now
            if (selection != null) where = "($selection) AND $where"
            val result = ArrayList<CalendarEvent>()
            val cursor = try {
                cr.query(
                    CalendarContract.Events.CONTENT_URI,
                    arrayOf(CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART),
                    where, if (selection != null) selectionArgs else null, null
                )
            } catch (e: SecurityException) {
                null
            } ?: return result
            cursor.use {
                while (it.moveToNext()) {
                    val begin = Calendar.getInstance()
                    begin.timeInMillis = it.getLong(1)
                    result.add(CalendarEvent(it.getString(0), begin))
                }
            }
            return result
        }
    }
}
