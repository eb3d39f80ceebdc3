/*
 * Keeps alarms and instances in two insertion-ordered maps keyed by the id as a string, read from
 * the JSON file the first time any reader or writer needs them. Readers get map copies taken under
 * the AlarmStore lock, but the Alarm and AlarmInstance objects inside are the stored ones, not
 * copies. Each Writer change takes the same lock, loads if needed, runs its action and then
 * rewrites the whole file. A single counter, lastId, hands out ids to alarms and instances alike.
 */
package alarm

import app.core2.AppContext
import app.core2.getWorkerThread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import java.io.File

/**
 * The alarm clock's alarms and their scheduled instances, kept in memory by id and saved to
 * alarms.json in the app's files. Reads may come from any thread; changes go through [store] on
 * the worker thread.
 */
object AlarmStore {
    /**
     * Marks an alarm that has no id yet; addAlarm replaces it with the next counter value, and
     * load uses it when a saved alarm has no "id".
     */
    const val NEW_ALARM_ID = -1L
    const val NEW_INSTANCE_ID = -1L

    /**
     * A plain mutable record with the same fields as the provider row that AlarmQueries reads and
     * the JSON object that save writes.
     */
    class Alarm {
        var id = NEW_ALARM_ID
        var hour = 0
        var minutes = 0
        var daysOfWeek = 0
        var enabled = false
        var vibrate = false
        var deleteAfterUse = false
        var label: String? = null
        var ringtone: String? = null
    }

    /**
     * One scheduled occurrence; alarmId links it to its Alarm, and removeAlarm uses that link to
     * drop it.
     */
    class AlarmInstance {
        var id = NEW_INSTANCE_ID
        var year = 0
        var month = 0
        var day = 0
        var hour = 0
        var minutes = 0
        var label: String? = null
        var vibrate = false
        var ringtone: String? = null
        /** -1000 while unknown. */
        var alarmState = -1000
        /** -1 while unknown. */
        var alarmId = -1L
    }

    /**
     * Keys are id.toString(), so alarm 7 is stored under "7"; save writes entries in insertion
     * order.
     */
    private val alarms = LinkedHashMap<String, Alarm>()
    private val instances = LinkedHashMap<String, AlarmInstance>()
    private var loaded = false
    /**
     * Shared by alarms and instances, so with lastId 4, addAlarm and then addInstance give ids 5
     * and 6.
     */
    private var lastId = 0L

    /** A snapshot of the alarms by id. */
    @JvmStatic
    fun getAlarms(): Map<String, Alarm> = synchronized(this) { load(); LinkedHashMap(alarms) }

    /** A snapshot of the alarm instances by id. */
    @JvmStatic
    fun getInstances(): Map<String, AlarmInstance> = synchronized(this) { load(); LinkedHashMap(instances) }

    /** Changes of the store; each one is saved at once. */
    @JvmField
    val store = Writer()

    /**
     * The internal constructor limits construction to this module; store is the instance in use.
     */
    class Writer internal constructor() {
        fun addAlarm(a: Alarm) = change {
            // Only an id of -1 is replaced; an alarm with its own id keeps it, lastId is not
            // raised to match it, and an alarm already under that key is overwritten.
            if (a.id == NEW_ALARM_ID) a.id = ++lastId
            alarms[a.id.toString()] = a
        }

        // Puts the alarm under its id whether or not it is already there, and gives no new id, so
        // an alarm still at -1 is stored under "-1".
        fun updateAlarm(a: Alarm) = change { alarms[a.id.toString()] = a }

        /** Removes the alarm and its instances; true if it was there. */
        fun removeAlarm(id: Long): Boolean = change {
            // Instances that point to this id are removed even when the alarm itself is absent.
            instances.values.removeAll { it.alarmId == id }
            alarms.remove(id.toString()) != null
        }

        fun addInstance(c: AlarmInstance) = change {
            // Instance ids come from the same counter as alarm ids, so an alarm and an instance
            // never receive the same new id.
            if (c.id == NEW_INSTANCE_ID) c.id = ++lastId
            instances[c.id.toString()] = c
        }

        fun updateInstance(c: AlarmInstance) = change { instances[c.id.toString()] = c }

        /** Removes the instance; true if it was there. */
        fun removeInstance(id: Long): Boolean = change { instances.remove(id.toString()) != null }

        // Checks the worker thread first, then holds the same lock as getAlarms and getInstances,
        // so readers never see a change half applied. The file is written even when the action
        // changed nothing, and it is not written if the action throws.
        private fun <T> change(action: () -> T): T {
            getWorkerThread().assertThread()
            return synchronized(AlarmStore) {
                load()
                val result = action()
                save()
                result
            }
        }
    }

    /**
     * Resolved on each use from the application's files directory.
     */
    private val file: File
        get() = File(AppContext.application.filesDir, "alarms.json")

    private fun load() {
        if (loaded) return
        // Set before reading, so load runs at most once per process, even if reading the file
        // throws.
        loaded = true
        // A missing file leaves json null, and that null is passed to each JsonHelper read below.
        val json = if (file.exists()) JsonHelper.parseObjectSafe(file.readText()) else null
        lastId = JsonHelper.getLongOr(json, "lastId", 0L)
        JsonHelper.getArray(json, "alarms")?.forEach {
            val a = Alarm()
            a.id = JsonHelper.getLongOr(it, "id", NEW_ALARM_ID)
            a.hour = JsonHelper.getIntOr(it, "hour", 0)
            a.minutes = JsonHelper.getIntOr(it, "minutes", 0)
            a.daysOfWeek = JsonHelper.getIntOr(it, "daysOfWeek", 0)
            a.enabled = JsonHelper.getBooleanOr(it, "enabled", false)
            a.vibrate = JsonHelper.getBooleanOr(it, "vibrate", false)
            a.deleteAfterUse = JsonHelper.getBooleanOr(it, "deleteAfterUse", false)
            a.label = JsonHelper.getStringOrNull(it, "label")
            a.ringtone = JsonHelper.getStringOrNull(it, "ringtone")
            // When two saved alarms share an id, the later one replaces the earlier.
            alarms[a.id.toString()] = a
        }
        JsonHelper.getArray(json, "instances")?.forEach {
            val c = AlarmInstance()
            c.id = JsonHelper.getLongOr(it, "id", NEW_INSTANCE_ID)
            c.year = JsonHelper.getIntOr(it, "year", 0)
            c.month = JsonHelper.getIntOr(it, "month", 0)
            c.day = JsonHelper.getIntOr(it, "day", 0)
            c.hour = JsonHelper.getIntOr(it, "hour", 0)
            c.minutes = JsonHelper.getIntOr(it, "minutes", 0)
            c.label = JsonHelper.getStringOrNull(it, "label")
            c.vibrate = JsonHelper.getBooleanOr(it, "vibrate", false)
            c.ringtone = JsonHelper.getStringOrNull(it, "ringtone")
            c.alarmState = JsonHelper.getIntOr(it, "alarmState", -1000)
            c.alarmId = JsonHelper.getLongOr(it, "alarmId", -1L)
            instances[c.id.toString()] = c
        }
    }

    /**
     * Rebuilds the whole document from memory with the same keys that load reads, so a saved file
     * loads back into the same maps.
     */
    private fun save() {
        val root = LinkedHashMap<String, JsonElement>()
        JsonHelper.putLong(root, "lastId", lastId)
        root["alarms"] = JsonArray(alarms.values.map { a ->
            val m = LinkedHashMap<String, JsonElement>()
            JsonHelper.putLong(m, "id", a.id)
            JsonHelper.putInt(m, "hour", a.hour)
            JsonHelper.putInt(m, "minutes", a.minutes)
            JsonHelper.putInt(m, "daysOfWeek", a.daysOfWeek)
            JsonHelper.putBoolean(m, "enabled", a.enabled)
            JsonHelper.putBoolean(m, "vibrate", a.vibrate)
            JsonHelper.putBoolean(m, "deleteAfterUse", a.deleteAfterUse)
            JsonHelper.putString(m, "label", a.label)
            JsonHelper.putString(m, "ringtone", a.ringtone)
            JsonObject(m)
        })
        root["instances"] = JsonArray(instances.values.map { c ->
            val m = LinkedHashMap<String, JsonElement>()
            JsonHelper.putLong(m, "id", c.id)
            JsonHelper.putInt(m, "year", c.year)
            JsonHelper.putInt(m, "month", c.month)
            JsonHelper.putInt(m, "day", c.day)
            JsonHelper.putInt(m, "hour", c.hour)
            JsonHelper.putInt(m, "minutes", c.minutes)
            JsonHelper.putString(m, "label", c.label)
            JsonHelper.putBoolean(m, "vibrate", c.vibrate)
            JsonHelper.putString(m, "ringtone", c.ringtone)
            JsonHelper.putInt(m, "alarmState", c.alarmState)
            JsonHelper.putLong(m, "alarmId", c.alarmId)
            JsonObject(m)
        })
        // writeText replaces the previous contents of the file.
        file.writeText(JsonHelper.encodeJson(JsonObject(root)))
    }
}
