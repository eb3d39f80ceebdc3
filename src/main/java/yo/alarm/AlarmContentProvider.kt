package yo.alarm

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import alarm.AlarmClockUtils
import app.alarm2.AlarmCursorProvider

/**
 * The alarm clock's data (authority yo.app.deskclock.provider): alarms under /alarms and their
 * scheduled instances under /instances, each row also by id. AlarmCursorProvider reads and writes
 * them in AlarmStore.
 */
class AlarmContentProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return when (matcher.match(uri)) {
            ALARMS -> AlarmCursorProvider.getAlarms()
            ALARM_ID -> AlarmCursorProvider.getAlarm(ContentUris.parseId(uri))
            INSTANCES -> AlarmCursorProvider.getAlarmInstances(selection)
            INSTANCE_ID -> AlarmCursorProvider.getAlarmInstance(ContentUris.parseId(uri))
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = values ?: ContentValues()
        val id = when (matcher.match(uri)) {
            ALARMS -> AlarmCursorProvider.insertAlarm(v)
            INSTANCES -> AlarmCursorProvider.insertAlarmInstance(v)
            else -> throw IllegalArgumentException("Cannot insert into $uri")
        }
        notifyChange(uri)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val v = values ?: ContentValues()
        val count = when (matcher.match(uri)) {
            ALARM_ID -> AlarmCursorProvider.updateAlarm(ContentUris.parseId(uri), v)
            INSTANCE_ID -> AlarmCursorProvider.updateAlarmInstance(ContentUris.parseId(uri), v)
            else -> throw IllegalArgumentException("Cannot update $uri")
        }
        notifyChange(uri)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val count = when (matcher.match(uri)) {
            ALARM_ID -> AlarmCursorProvider.deleteAlarm(ContentUris.parseId(uri))
            INSTANCE_ID -> AlarmCursorProvider.deleteAlarmInstance(ContentUris.parseId(uri))
            else -> throw IllegalArgumentException("Cannot delete $uri")
        }
        notifyChange(uri)
        return count
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        ALARMS -> "vnd.android.cursor.dir/alarms"
        ALARM_ID -> "vnd.android.cursor.item/alarms"
        INSTANCES -> "vnd.android.cursor.dir/instances"
        INSTANCE_ID -> "vnd.android.cursor.item/instances"
        else -> null
    }

    private fun notifyChange(uri: Uri) {
        context?.contentResolver?.notifyChange(uri, null)
    }

    companion object {
        const val AUTHORITY = "yo.app.deskclock.provider"
        private const val ALARMS = 1
        private const val ALARM_ID = 2
        private const val INSTANCES = 3
        private const val INSTANCE_ID = 4

        @JvmField
        val ALARM_COLUMNS = arrayOf("_id", "hour", "minutes", "daysofweek", "enabled", "vibrate", "label", "ringtone", "delete_after_use")

        @JvmField
        val ALARM_INSTANCE_COLUMNS = arrayOf("_id", "year", "month", "day", "hour", "minutes", "label", "vibrate", "ringtone", "alarm_id", "alarm_state")

        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, "alarms", ALARMS)
            addURI(AUTHORITY, "alarms/#", ALARM_ID)
            addURI(AUTHORITY, "instances", INSTANCES)
            addURI(AUTHORITY, "instances/#", INSTANCE_ID)
        }

        @JvmStatic
        fun log(format: String, vararg args: Any?) {
            AlarmClockUtils.log(String.format(format, *args))
        }
    }
}
