/*
 * Serves alarm and alarm-instance data to the content provider. Reads come from AlarmStore's maps,
 * keyed by the id as a string, and are copied into MatrixCursor rows laid out by the provider's
 * column arrays. Inserts, updates and deletes go through AlarmStore.store on the worker thread via
 * runBlocking, which holds the caller until the store call ends. The read*Values helpers turn
 * ContentValues into model fields, and the fill*Row helpers turn model fields into rows, with
 * booleans stored as 0/1. Read errors are rethrown when crash reporting is enabled; otherwise they
 * are reported, and the cursor is returned as filled so far.
 */
package app.alarm2

import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.os.ConditionVariable
import android.text.TextUtils
import alarm.AlarmStore
import app.core2.Config
import app.core2.CrashReporter
import app.core2.getWorkerThread
import yo.alarm.AlarmContentProvider

object AlarmCursorProvider {

    /**
     * Returns a row count: 1 when the store reports the alarm removed, and 0 otherwise. That
     * includes a removal that throws on the worker thread, since out then stays false.
     */
    @JvmStatic
    fun deleteAlarm(alarmId: Long): Int {
        var out = false
        runBlocking {
            out = AlarmStore.store.removeAlarm(alarmId)
        }
        return if (out) 1 else 0
    }

    @JvmStatic
    fun deleteAlarmInstance(instanceId: Long): Int {
        var out = false
        runBlocking {
            out = AlarmStore.store.removeInstance(instanceId)
        }
        return if (out) 1 else 0
    }

    /**
     * Each field goes to the index of its column name in ALARM_COLUMNS, so the row follows that
     * array's order. A name missing from the array yields index -1 and an out-of-bounds exception.
     */
    private fun fillAlarmRow(os: Array<Any?>, a: AlarmStore.Alarm) {
        os[alarmColumnIndex("_id")] = a.id
        os[alarmColumnIndex("hour")] = a.hour
        os[alarmColumnIndex("minutes")] = a.minutes
        os[alarmColumnIndex("daysofweek")] = a.daysOfWeek
        os[alarmColumnIndex("enabled")] = boolToInt(a.enabled)
        os[alarmColumnIndex("vibrate")] = boolToInt(a.vibrate)
        os[alarmColumnIndex("delete_after_use")] = boolToInt(a.deleteAfterUse)
        os[alarmColumnIndex("label")] = a.label
        os[alarmColumnIndex("ringtone")] = a.ringtone
    }

    /**
     * _id is copied only when present, and the other keys are always read. enabled, vibrate and
     * delete_after_use must be present, because a null Integer passed to intToBool throws a
     * NullPointerException.
     */
    private fun readAlarmValues(a: AlarmStore.Alarm, values: ContentValues) {
        if (values.containsKey("_id")) {
            a.id = values.getAsLong("_id")
        }
        a.hour = values.getAsInteger("hour")
        a.minutes = values.getAsInteger("minutes")
        a.daysOfWeek = values.getAsInteger("daysofweek")
        a.enabled = intToBool(values.getAsInteger("enabled"))
        a.vibrate = intToBool(values.getAsInteger("vibrate"))
        a.deleteAfterUse = intToBool(values.getAsInteger("delete_after_use"))
        a.label = values.getAsString("label")
        a.ringtone = values.getAsString("ringtone")
    }

    private fun intToBool(i: Int): Boolean {
        return i != 0
    }

    /**
     * Same layout rule as fillAlarmRow, checked against ALARM_INSTANCE_COLUMNS instead.
     */
    private fun fillInstanceRow(os: Array<Any?>, c: AlarmStore.AlarmInstance) {
        os[instanceColumnIndex("_id")] = c.id
        os[instanceColumnIndex("year")] = c.year
        os[instanceColumnIndex("month")] = c.month
        os[instanceColumnIndex("day")] = c.day
        os[instanceColumnIndex("hour")] = c.hour
        os[instanceColumnIndex("minutes")] = c.minutes
        os[instanceColumnIndex("label")] = c.label
        os[instanceColumnIndex("vibrate")] = boolToInt(c.vibrate)
        os[instanceColumnIndex("ringtone")] = c.ringtone
        os[instanceColumnIndex("alarm_state")] = c.alarmState
        os[instanceColumnIndex("alarm_id")] = c.alarmId
    }

    /**
     * As in readAlarmValues, _id is optional, while vibrate must be present for intToBool.
     */
    private fun readInstanceValues(c: AlarmStore.AlarmInstance, values: ContentValues) {
        if (values.containsKey("_id")) {
            c.id = values.getAsLong("_id")
        }
        c.year = values.getAsInteger("year")
        c.month = values.getAsInteger("month")
        c.day = values.getAsInteger("day")
        c.hour = values.getAsInteger("hour")
        c.minutes = values.getAsInteger("minutes")
        c.vibrate = intToBool(values.getAsInteger("vibrate"))
        c.label = values.getAsString("label")
        c.ringtone = values.getAsString("ringtone")
        c.alarmState = values.getAsInteger("alarm_state")
        c.alarmId = values.getAsLong("alarm_id")
    }

    @JvmStatic
    fun getAlarm(alarmId: Long): Cursor {
        AlarmContentProvider.log("getAlarm: alarmId=%d", alarmId)
        // An unknown id leaves this cursor empty rather than failing, because addAlarmRow returns
        // before adding a row.
        val c = MatrixCursor(AlarmContentProvider.ALARM_COLUMNS)
        try {
            addAlarmRow(c, alarmId)
        } catch (t: Exception) {
            if (Config.crashReportingEnabled) {
                throw RuntimeException(t)
            }
            CrashReporter.report(t)
        }
        return c
    }

    private fun addAlarmRow(cursor: MatrixCursor, alarmId: Long) {
        // Alarms are keyed by the decimal string of the id, so id 42 looks up "42".
        val a = AlarmStore.getAlarms()[alarmId.toString()]
        a ?: return
        val os = arrayOfNulls<Any>(AlarmContentProvider.ALARM_COLUMNS.size)
        fillAlarmRow(os, a)
        cursor.addRow(os)
    }

    @JvmStatic
    fun getAlarmInstance(instanceId: Long): Cursor {
        AlarmContentProvider.log("getAlarmInstance: instanceId=%d", instanceId)
        val c = MatrixCursor(AlarmContentProvider.ALARM_INSTANCE_COLUMNS)
        try {
            addInstanceRow(c, instanceId)
        } catch (t: Exception) {
            if (Config.crashReportingEnabled) {
                throw RuntimeException(t)
            }
            CrashReporter.report(t)
        }
        return c
    }

    /**
     * A null selection keeps every instance, while a non-null one keeps only those that
     * matchesSelection accepts.
     */
    private fun addInstancesMatching(cursor: MatrixCursor, selection: String?): Cursor {
        val instances = AlarmStore.getInstances()
        if (instances.isEmpty()) {
            return cursor
        }
        for (key in instances.keys) {
            val c = instances[key]
            if (c == null || selection != null && !matchesSelection(c, selection)) {
                continue
            }
            val os = arrayOfNulls<Any?>(AlarmContentProvider.ALARM_INSTANCE_COLUMNS.size)
            fillInstanceRow(os, c)
            cursor.addRow(os)
        }
        return cursor
    }

    @JvmStatic
    fun getAlarmInstances(selection: String?): Cursor {
        return addInstancesMatching(MatrixCursor(AlarmContentProvider.ALARM_INSTANCE_COLUMNS), selection)
    }

    @JvmStatic
    fun getAlarms(): Cursor {
        val cursor = MatrixCursor(AlarmContentProvider.ALARM_COLUMNS)
        try {
            addAlarms(cursor)
        } catch (t: Exception) {
            if (Config.crashReportingEnabled) {
                throw RuntimeException(t)
            }
            CrashReporter.report(t)
        }
        return cursor
    }

    private fun addAlarms(cursor: MatrixCursor) {
        val alarms = AlarmStore.getAlarms()
        AlarmContentProvider.log("getAlarms: record count=%d", alarms.size)
        if (alarms.isEmpty()) {
            return
        }
        for (key in alarms.keys) {
            val a = alarms[key]
            if (a == null) {
                continue
            }
            val os = arrayOfNulls<Any?>(AlarmContentProvider.ALARM_COLUMNS.size)
            fillAlarmRow(os, a)
            cursor.addRow(os)
        }
    }

    @JvmStatic
    fun insertAlarm(values: ContentValues): Long {
        var alarmId = -1L
        runBlocking {
            val a = AlarmStore.Alarm()
            readAlarmValues(a, values)
            // Any _id taken from values is overwritten with NEW_ALARM_ID before the store call,
            // and the id read back afterwards must be positive.
            a.id = AlarmStore.NEW_ALARM_ID
            AlarmStore.store.addAlarm(a)
            alarmId = a.id
        }
        // Throws IllegalStateException when the id is not above zero. That includes the -1 left
        // behind when the worker-thread action threw before assigning it.
        alarmId.apply {check(this > 0)}
        return alarmId
    }

    @JvmStatic
    fun insertAlarmInstance(values: ContentValues): Long {
        var instanceId = -1L
        runBlocking {
            val c = AlarmStore.AlarmInstance()
            readInstanceValues(c, values)
            c.id = AlarmStore.NEW_INSTANCE_ID
            AlarmStore.store.addInstance(c)
            instanceId = c.id
        }
        instanceId.apply {check(this > 0)}
        return instanceId
    }

    /**
     * Accepts an instance if an alarm_id= term equals its alarmId, or if an alarm_state< term is
     * above its alarmState. An empty selection accepts all, and a selection with neither term
     * accepts none. Example: alarm_id 5 with alarm_state 3 accepts an instance with alarmId 7 and
     * alarmState 2, through the state check.
     */
    private fun matchesSelection(c: AlarmStore.AlarmInstance, selection: String): Boolean {
        if (TextUtils.isEmpty(selection)) {
            return true
        }
        var i = SelectionParser.findIndex(selection, "alarm_id", "=")
        if (i != -1) {
            // The value is parsed outside the try, so a non-numeric value throws to the caller
            // whatever the crash-reporting setting.
            val id = SelectionParser.split(selection, "=")[i].toLong()
            try {
                // An alarmId of -1 counts as missing. When the error is only reported, checking
                // falls through to the state term.
                if (c.alarmId == -1L) {
                    throw RuntimeException("Alarm id missing or invalid")
                }
                if (c.alarmId == id) {
                    return true
                }
            } catch (t: Exception) {
                if (Config.crashReportingEnabled) {
                    throw RuntimeException(t)
                }
                CrashReporter.report(t)
            }
        }
        i = SelectionParser.findIndex(selection, "alarm_state", "<")
        if (i != -1) {
            val requestedAlarmState = SelectionParser.split(selection, "<")[i].toInt()
            try {
                // A state of -1000 counts as missing, in the same way.
                if (c.alarmState == -1000) {
                    throw RuntimeException("Alarm state missing or invalid")
                }
                if (c.alarmState < requestedAlarmState) {
                    return true
                }
            } catch (t: Exception) {
                if (Config.crashReportingEnabled) {
                    throw RuntimeException(t)
                }
                CrashReporter.report(t)
            }
        }
        return false
    }

    // Runs the action on the worker thread and waits until it is done
    private fun runBlocking(action: () -> Unit)  {
        // Exceptions from the action stay on the worker thread. finally still opens the variable
        // so block returns, and the caller's captured result keeps its initial value.
        val variable = ConditionVariable()
        getWorkerThread().apply {
            post {
                try {
                    action.invoke()
                } finally {
                    variable.open()
                }
            }
        }
        variable.block()
    }

    @JvmStatic
    fun updateAlarm(alarmId: Long, values: ContentValues): Int {
        // The values are applied to the looked-up alarm on the calling thread; only the store
        // write runs on the worker thread.
        val a = AlarmStore.getAlarms()[alarmId.toString()]
        a ?: return 0

        readAlarmValues(a, values)

        runBlocking {
            // Restores the id, because readAlarmValues may have taken a different _id from values.
            a.id = alarmId
            AlarmStore.store.updateAlarm(a)
        }
        return 1
    }

    @JvmStatic
    fun updateAlarmInstance(instanceId: Long, values: ContentValues): Int {
        // Mirrors updateAlarm for instances: 0 when the id is unknown, otherwise 1 after the store
        // update.
        val i = AlarmStore.getInstances()[instanceId.toString()]
        i ?: return 0

        readInstanceValues(i, values)

        runBlocking {
            i.id = instanceId
            AlarmStore.store.updateInstance(i)
        }
        return 1
    }

    /**
     * Adds nothing when no instance is keyed by the id's string form, and it does no error
     * handling of its own.
     */
    fun addInstanceRow(cursor: MatrixCursor, instanceId: Long) {
        val c = AlarmStore.getInstances()[instanceId.toString()] ?: return
        val os = arrayOfNulls<Any>(AlarmContentProvider.ALARM_INSTANCE_COLUMNS.size)
        fillInstanceRow(os, c)
        cursor.addRow(os)
    }

    /**
     * Linear search by name on every field write.
     */
    private fun alarmColumnIndex(s: String): Int {
        return AlarmContentProvider.ALARM_COLUMNS.indexOf(s)
    }

    private fun boolToInt(value: Boolean): Int {
        return if (value) 1 else 0
    }

    private fun instanceColumnIndex(s: String): Int {
        return AlarmContentProvider.ALARM_INSTANCE_COLUMNS.indexOf(s)
    }
}
