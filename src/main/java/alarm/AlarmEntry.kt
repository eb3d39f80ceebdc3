package alarm

import alarmclock.AlarmQueries
import android.content.ContentResolver

/**
 * The alarm clock's alarms as the main screen reads them.
 */
object AlarmEntry {
    @JvmStatic
    fun getAlarms(resolver: ContentResolver, selection: String?, selectionArgs: Array<String>?): List<AlarmStore.Alarm> {
        return AlarmQueries.query(resolver, selection, selectionArgs, null)
    }
}
