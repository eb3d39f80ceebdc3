/*
 * Queries the provider's alarms URI and turns each row into an AlarmStore.Alarm, finding each
 * column by name.
 */
package alarmclock

import alarm.AlarmStore
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri

/**
 * Reads the alarm clock's alarms through its content provider (yo.alarm.AlarmContentProvider).
 */
object AlarmQueries {
    @JvmField
    val ALARMS_URI: Uri = Uri.parse("content://yo.app.deskclock.provider/alarms")

    /**
     * The alarms that match selection, in sortOrder; empty when the provider gives no cursor.
     */
    @JvmStatic
    fun query(resolver: ContentResolver, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): List<AlarmStore.Alarm> {
        // A null cursor gives an empty list rather than an error.
        val cursor = resolver.query(ALARMS_URI, null, selection, selectionArgs, sortOrder) ?: return emptyList()
        val list = ArrayList<AlarmStore.Alarm>()
        // use closes the cursor even when readAlarm throws.
        cursor.use {
            while (it.moveToNext()) {
                list.add(readAlarm(it))
            }
        }
        return list
    }

    /**
     * Throws when a column is missing. A flag is true only for the value 1, so enabled 2 reads as
     * false.
     */
    private fun readAlarm(c: Cursor): AlarmStore.Alarm {
        val a = AlarmStore.Alarm()
        a.id = c.getLong(c.getColumnIndexOrThrow("_id"))
        a.hour = c.getInt(c.getColumnIndexOrThrow("hour"))
        a.minutes = c.getInt(c.getColumnIndexOrThrow("minutes"))
        a.daysOfWeek = c.getInt(c.getColumnIndexOrThrow("daysofweek"))
        a.enabled = c.getInt(c.getColumnIndexOrThrow("enabled")) == 1
        a.vibrate = c.getInt(c.getColumnIndexOrThrow("vibrate")) == 1
        a.deleteAfterUse = c.getInt(c.getColumnIndexOrThrow("delete_after_use")) == 1
        a.label = c.getString(c.getColumnIndexOrThrow("label"))
        a.ringtone = c.getString(c.getColumnIndexOrThrow("ringtone"))
        return a
    }
}
