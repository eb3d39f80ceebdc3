/*
 * Loads location state from JSON into a LocationManager, formats it back to JSON, and saves
 * location infos and that JSON to the options database. startModelListening subscribes to
 * LocationInfoCollection events, which queue ids in writeList or deleteList and invoke
 * validateAction; a JSON rewrite is queued through scheduleWriteJson. validate opens
 * writeTransactionTask and starts one WriteTask with a snapshot of the queues. When that task
 * finishes, onWriteTaskFinish starts another while anything is still queued, so at most one
 * WriteTask runs at a time. locationManager must be started before listening or validating.
 */
package yo.lib.mp.model.location

import app.core2.Callback
import app.core2.CrashReporter
import app.core2.getTaskScheduler
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logException
import app.core2.writeLog
import app.core2.DebugFlags
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task
import rs.lib.mp.thread.DelayedAction
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LocationRepository(val locationManager: LocationManager) {
    /**
     * When true, each method that calls assertMainThread asserts it is running on the thread
     * returned by getWorkerThread().
     */
    var isMainThreadProtectionEnabled = false
    private var isModelListening: Boolean = false
    /**
     * Spans a whole chain of WriteTasks: validate starts it, and it is marked done only when a
     * task finishes with nothing left queued, or when validate finds nothing to write.
     */
    val writeTransactionTask = ActionTask()
    /**
     * Non-null while a WriteTask runs; validate returns early while it is set, which keeps writes
     * from overlapping.
     */
    private var currentWriteTask: rs.lib.mp.task.Task2? = null
    /**
     * Queued ids whose infos must be written. Replaced by a fresh list each time a task is
     * created, so later events go to the next task.
     */
    private var writeList = mutableListOf<String>()
    /**
     * Queued ids to delete; swapped out in the same way as writeList.
     */
    private var deleteList = mutableListOf<String>()
    /**
     * Set by scheduleWriteJson; the JSON text itself is built only when the task is created, so it
     * reflects the state at that moment.
     */
    private var isJsonWritePending = false
    var isFirstLaunch: Boolean = false

    private fun assertMainThread() {
        if (isMainThreadProtectionEnabled) getWorkerThread().assertThread()
    }

    private val onValidate = object: Callback {
        override fun run() {
            validate()
        }

    }

    /**
     * Every scheduling method invokes this action, which ends in validate through onValidate.
     */
    private val validateAction = DelayedAction(onValidate, name = "LocationRepository.validate")

    /**
     * Runs when a WriteTask finishes. If ids were queued for writing or deletion meanwhile, or the
     * JSON, another task starts at once and writeTransactionTask stays open. Otherwise the chain
     * ends and the transaction task is marked done.
     */
    private val onWriteTaskFinish = object: EventListener<Event> {
        override fun onEvent(e: Event?) {
            assertMainThread()
            // currentWriteTask still refers to the finished task here, so the listener is detached
            // from that task before it is replaced or cleared.
            checkNotNull(currentWriteTask).onFinishSignal.remove(this)
            if (writeList.size != 0 || deleteList.size != 0 || isJsonWritePending) {
                writeLog("LocationRepository", "restarting write task ...")
                val task = createWriteTaskIfRequired()
                if (task != null) {
                    writeList = mutableListOf()
                    currentWriteTask = task
                    task.start()
                }
                return
            }
            // Clearing this lets the next validate start a new transaction chain.
            currentWriteTask = null
            writeTransactionTask.done()
        }
    }

    /**
     * Reads the list from the "recentLocations" child and the properties from the parent object
     * itself, the same layout formatJson writes.
     */
    fun readJson(parent: JsonObject) {
        readRecentLocationsJson(JsonHelper.getObject(parent, "recentLocations"))
        readPropertiesJson(parent)
    }

    /**
     * Rebuilds recentLocations from the "location" array and reads only the first 70 entries.
     * Non-objects, ids with no info and ids already in recentLocationMap are reported and skipped.
     * A missing id throws NullPointerException, and a non-"gn:" id fails the check, which ends the
     * read with the earlier entries already added.
     */
    fun readRecentLocationsJson(m: JsonObject?) {
        assertMainThread()
        m ?: return
        val a = JsonHelper.getByPath(m, "location") as JsonArray
        val l = a.size
        val n = l.coerceAtMost(70)
        locationManager.recentLocations = ArrayList()
        // favoritesOffset holds the array index of the last favorite seen, and recentOffset the
        // index of the first non-favorite. Skipped entries still count, because i is the array
        // index. For [fav, fav, recent] the values end as 1 and 2, which is in order; for [recent,
        // fav] they are 1 and 0, which is reported.
        var favoritesOffset = -1
        var recentOffset = -1
        var hasMixedOffsets = false
        for (i in 0 until n) {
            val o = a[i]
            if (o !is JsonObject) {
                CrashReporter.setString("ob", o.toString())
                val exception = IllegalStateException("LocationManager.readRecentLocationsJson()")
                CrashReporter.recordException(exception)
                continue
            }

            val m = a[i] as JsonObject

            val id = JsonHelper.getStringOrNull(m, "id") ?: throw NullPointerException("id is null")

            val isFavorite = JsonHelper.getBooleanOr(m, "isFavorite", false)

            // The normalized id is used for the lookup and for every list and map entry below.
            var normalizedId = LocationId.normalizeIdNotNull(id)

            var info = LocationInfoCollection.getOrNull(normalizedId)

            if (info == null) {
                logError("LocationManager.readRecentLocationsJson() info missing, location restore skipped, id=$normalizedId")
                CrashReporter.setString("id", normalizedId)
                val exception = java.lang.IllegalStateException("info missing, location restore skipped")
                CrashReporter.recordException(exception)
                continue
            }

            check(normalizedId.startsWith("gn:")) { "gn missing, id=$normalizedId" }

            if (locationManager.recentLocationMap[normalizedId] != null) {
                CrashReporter.setString("id", normalizedId)
                val exception = IllegalStateException("Location is already added")
                CrashReporter.recordException(exception)
                continue
            }

            if (isFavorite) {
                favoritesOffset = i
            } else if (recentOffset == -1) {
                recentOffset = i
            }

            if (favoritesOffset != -1 && recentOffset != -1) {
                if (DebugFlags.assertionsEnabled) {
                    check(favoritesOffset < recentOffset) {"Recent locations must be located below favorites"}
                }
                if (favoritesOffset > recentOffset) {
                    val exception = RuntimeException("Recent locations must be located below favorites")
                    CrashReporter.setString("f_r", "$favoritesOffset, $recentOffset")
                    CrashReporter.recordException(exception)
                }
                // Set once both kinds have been seen, even when the order is already right; only
                // then is the sort below run.
                hasMixedOffsets = true
            }

            locationManager.recentLocations.add(normalizedId)
            locationManager.recentLocationMap.put(normalizedId, LocationManager.RecentLocation(isFavorite))
        }

        // A list that holds only favorites or only recent locations keeps its stored order.
        if (!hasMixedOffsets) return

        if (locationManager.recentLocations.size < 2) return

        // favorites first, recent locations after them
        locationManager.recentLocations.sortWith { s1, s2 ->
            val r1 = locationManager.recentLocationMap[s1] ?: throw IllegalStateException("Required value was null.")
            // !isFavorite is false for favorites and false sorts before true, so favorites come
            // first. sortWith is stable, so each group keeps its read order.
            val r2 = locationManager.recentLocationMap[s2] ?: throw IllegalStateException("Required value was null.")
            (!r1.isFavorite).compareTo(!r2.isFavorite)
        }
    }

    /**
     * Properties sit at the top level and the recent list sits under "recentLocations", the shape
     * that readJson expects.
     */
    fun formatJson(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writePropertiesJson(map)
        val recentMap = LinkedHashMap<String, JsonElement>()
        writeRecentLocationsJson(recentMap)
        JsonHelper.putObject(map, "recentLocations", JsonObject(recentMap))
        return JsonHelper.encodePretty(JsonObject(map))
    }

    /**
     * Returns null and leaves the queues untouched when nothing is queued. Otherwise it snapshots
     * the queues and resets them, so events that arrive during the write go to the next task. Info
     * JSON is taken from LocationInfoCollection now rather than at enqueue time, so several
     * changes to one id produce a single write.
     */
    private fun createWriteTaskIfRequired(): WriteTask? {
        check(locationManager.isStarted)
        var required = !deleteList.isEmpty()
        var infoList: List<LocationInfoParcel>? = null
        if (!writeList.isEmpty()) {
            infoList = LocationInfoParcel.listFromIds(writeList)
            required = true
        }
        var jsonText: String? = null
        if (isJsonWritePending) {
            jsonText = formatJson()
            required = true
        }
        if (!required) return null
        // The old list is kept in a local before the field is replaced, and that local is handed
        // to the task.
        val deleteList = this.deleteList
        this.writeList = mutableListOf()
        this.deleteList = mutableListOf()
        isJsonWritePending = false
        val task = WriteTask(infoList, deleteList, jsonText)
        task.name = "LocationRepository.write"
        task.onFinishSignal.add(onWriteTaskFinish)
        return task
    }

    /**
     * Appends the id without the contains check that scheduleWriteLocationInfo makes.
     */
    private fun onLocationInfoAdded(info: LocationInfo) {
        assertMainThread()
        writeList.add(info.id)
        validateAction.invoke()
    }

    private fun onLocationInfoChange(info: LocationInfo) {
        assertMainThread()
        writeLog(LOG_TAG, "onLocationInfoChanged: ${info.id}")
        scheduleWriteLocationInfo(info.id)
    }

    private fun onLocationInfoRemoved(info: LocationInfo) {
        assertMainThread()
        writeLog(LOG_TAG, "onLocationInfoRemoved: ${info.id}")
        scheduleDelete(info.id)
    }

    /**
     * An id that changed and was then removed ends up only in deleteList; writeList.remove drops
     * just its first occurrence.
     */
    private fun scheduleDelete(id: String) {
        if (!deleteList.contains(id)) deleteList.add(id)
        writeList.remove(id)
        validateAction.invoke()
    }

    /**
     * The id is not removed from deleteList. If it sits in both lists, WriteTask deletes before it
     * inserts, so the insert is applied last.
     */
    private fun scheduleWriteLocationInfo(id: String) {
        if (!writeList.contains(id)) writeList.add(id)
        validateAction.invoke()
    }

    /**
     * Work queued while a write is running is not lost: onWriteTaskFinish picks it up. With
     * nothing queued, the transaction task is started and at once marked done.
     */
    private fun validate() {
        assertMainThread()
        check(locationManager.isStarted)
        if (currentWriteTask != null) return
        writeTransactionTask.isRestartAllowed = true
        writeTransactionTask.start()
        val task = createWriteTaskIfRequired()
        if (task != null) {
            currentWriteTask = task
            task.start()
        } else {
            writeTransactionTask.done()
        }
    }

    /**
     * Clears the fixed home first, so a missing, unknown or rejected homeLocationId leaves no
     * fixed home. Geo location is applied only when "geoLocation" or "lastGeoLocation" is present,
     * and ipLocationInfo is created on demand.
     */
    fun readPropertiesJson(m: JsonObject?) {
        assertMainThread()
        m ?: return
        locationManager.setFixedHomeId(null)
        locationManager.setGeoLocationEnabled(JsonHelper.getBooleanOr(m, "geoLocationEnabled", false))
        var location = JsonHelper.getByPath(m, "geoLocation")?.jsonObject
        var lastLocation = JsonHelper.getByPath(m, "lastGeoLocation")?.jsonObject
        if (location != null || lastLocation != null) {
            locationManager.geoLocationInfo.readJson(location, lastLocation)
            locationManager.geoLocationInfo.apply()
        }

        val ipLocationMap = JsonHelper.getByPath(m, "ipLocation")?.jsonObject
        if (ipLocationMap != null) {
            var info = locationManager.ipLocationInfo
            if (info == null) {
                info = IpLocationInfo()
                locationManager.ipLocationInfo = info
            }
            info!!.readJson(ipLocationMap)
        }

        var s = JsonHelper.getStringOrNull(m, "homeLocationId")
        if (s != null) {
            val info = LocationInfoCollection.getOrNull(s)
            if (info != null) {
                try {
                    // setFixedHomeId may throw DuplicateRecentLocationException; it is logged and
                    // reported, and the home stays cleared.
                    locationManager.setFixedHomeId(s)
                } catch (e: DuplicateRecentLocationException) {
                    e.logException()
                    CrashReporter.recordException(e)
                }
            } else {
                logError("home not found in LocationInfoCollection, homeId=$s")
            }
        }

        s = JsonHelper.getStringOrNull(m, "selectedId")
        if (s != null) {
            // Only the resolved id is checked. If it is found, the unresolved string s is what
            // gets stored.
            val selectedId = locationManager.resolveId(s)
            if (LocationInfoCollection.getOrNull(selectedId) == null) {
                logError("selectedId not found in LocationInfoCollection, resolvedSelectedId=$selectedId")
                // Falls back to the fixed home id, or to "#home" when there is none.
                s = locationManager.fixedHomeId ?: "#home"
            }
            locationManager.setSelectedId(s)
        }
    }

    /**
     * May be called only once, after locationManager has started. The three listeners are never
     * removed.
     */
    fun startModelListening() {
        check(!isModelListening) {"Already listening to model"}
        check(locationManager.isStarted)
        LocationInfoCollection.onInfoAdded.add(object : EventListener<LocationInfo>{
            override fun onEvent(e: LocationInfo?) {
                onLocationInfoAdded(checkNotNull(e))
            }

        })
        LocationInfoCollection.onInfoRemoved.add(object : EventListener<LocationInfo> {
            override fun onEvent(e: LocationInfo?) {
                onLocationInfoRemoved(checkNotNull(e))
            }

        })
        LocationInfoCollection.onChange.add(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                // The change event is cast to DeltaEvent carrying a LocationInfoCollection.Delta,
                // and each changed id is looked up again with get.
                for (infoDelta in ((e as DeltaEvent).delta as LocationInfoCollection.Delta).infoDeltas) {
                    onLocationInfoChange(LocationInfoCollection.get(infoDelta.id))
                }
            }
        })
        isModelListening = true
    }

    /**
     * Only the JSON flag is queued; the text is built later in createWriteTaskIfRequired.
     */
    fun scheduleWriteJson() {
        isJsonWritePending = true
        validateAction.invoke()
    }

    fun writePropertiesJson(parent: MutableMap<String, JsonElement>) {
        assertMainThread()
        // Passes false as the value to compare against, the same default that readPropertiesJson
        // uses when it reads the key.
        JsonHelper.putBooleanIfChanged(parent, "geoLocationEnabled", locationManager.isGeoLocationEnabled, false)
        JsonHelper.putString(parent, "homeLocationId", locationManager.fixedHomeId)
        JsonHelper.putString(parent, "selectedId", locationManager.selectedId)
        val geoLocationMap = LinkedHashMap<String, JsonElement>()
        locationManager.geoLocationInfo.writeJson(geoLocationMap)
        parent["geoLocation"] = JsonObject(geoLocationMap)
        // "geoLocation" is always written, while "ipLocation" is written only when ipLocationInfo
        // exists.
        locationManager.ipLocationInfo?.let {
            val ipLocationMap = LinkedHashMap<String, JsonElement>()
            it.writeJson(ipLocationMap)
            parent["ipLocation"] = JsonObject(ipLocationMap)
        }
    }

    /**
     * The array is put into the map first and filled afterwards. Entries whose info is missing are
     * reported and skipped, and favorites are checked to come before recent locations, as in
     * readRecentLocationsJson.
     */
    fun writeRecentLocationsJson(map: MutableMap<String, JsonElement>) {
        writeLog("LocationManager", "writeRecentLocationsJson: ${locationManager.recentLocations.size}")
        val a = ArrayList<JsonElement>()
        map["location"] = JsonArray(a)
        var idList = mutableListOf<String?>()
        var favoritesOffset = -1
        var recentOffset = -1
        for (i in 0 until locationManager.recentLocations.size) {
            val id = locationManager.recentLocations[i]
            // Every id in recentLocations must have a row in recentLocationMap; if it does not,
            // this throws.
            val row = locationManager.recentLocationMap[id] ?: throw IllegalStateException("Required value was null.")
            val info = LocationInfoCollection.getOrNull(id)
            if (info == null) {
                CrashReporter.setString("id", id)
                val exception = IllegalStateException("location info is null, save skipped")
                CrashReporter.recordException(exception)
                continue
            }

            val o = LinkedHashMap<String, JsonElement>()
            JsonHelper.putString(o, "id", id)

            val isFavorite = row.isFavorite
            if (isFavorite) {
                // Offsets here are indices into recentLocations and include skipped entries.
                favoritesOffset = i
            } else if (recentOffset == -1) {
                recentOffset = i
            }
            if (favoritesOffset != -1 && recentOffset != -1) {
                if (DebugFlags.assertionsEnabled) {
                    check(favoritesOffset < recentOffset) {"Recent locations must be located below favorites"}
                }
                if (favoritesOffset > recentOffset) {
                    val exception = RuntimeException("Recent locations must be located below favorites")
                    CrashReporter.setString("f_r", "$favoritesOffset, $recentOffset")
                    CrashReporter.recordException(exception)
                }
            }
            // "isFavorite" is written only for favorites; readRecentLocationsJson reads a missing
            // key as false.
            if (isFavorite) {
                JsonHelper.putBooleanIfChanged(o, "isFavorite", true, false)
            }
            // Only when debug checks are on does idList track the ids, so a repeated id fails the
            // check.
            if (DebugFlags.debugChecksEnabled) {
                check(!idList.contains(id)) {"Duplicate location $id"}
                idList.add(id)
            }
            a.add(JsonObject(o))
        }
    }

    /**
     * Writes LocationManager state to database
     */
    inner class WriteTask(
        val infoParcels: List<LocationInfoParcel>?,
        val deleteList: List<String>,
        val jsonText: String?,
    ) : CoroutineTask(getTaskScheduler()) {
        /**
         * All writes run in one database transaction, in this order: deletes, then info inserts,
         * then the JSON under the key "location". A rollback is reported to CrashReporter.
         */
        override fun doRun() {
            val db = MpOptionsDatabaseAccess.db
            db.transaction {
                afterRollback {
                    val exception = IllegalStateException("LocationRepository transaction error, LocationManager state was not saved.")
                    CrashReporter.recordException(exception)
                }
                afterCommit {
                }

                // write location infos
                for (id in deleteList) {
                    db.locationQueries.delete(id)
                }
                if (infoParcels != null) {
                    for (r in infoParcels) {
                        db.locationQueries.insert(r.id, r.json)
                    }
                }
                if (jsonText != null) {
                    db.jsonMapQueries.insert("location", jsonText)
                }
            }
        }
    }

    /**
     * Holds an id with its info already serialized, captured when the task is created rather than
     * when it runs.
     */
    data class LocationInfoParcel(val id: String, val json: String) {
        companion object {
            fun listFromIds(ids: List<String>): List<LocationInfoParcel> {
                val list = mutableListOf<LocationInfoParcel>()
                for (id in ids) {
                    val info = LocationInfoCollection.get(id)
                    list.add(LocationInfoParcel(id, info.toJsonString()))
                }
                return list
            }
        }
    }

    companion object {
        private const val LOG_TAG = "LocationRepository"
    }
}
