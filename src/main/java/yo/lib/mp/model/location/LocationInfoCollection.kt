/*
 * Keeps a single registry of LocationInfo objects keyed by id with any "gn:" prefix removed, and
 * gathers their change deltas into one collection-wide change event. put subscribes to each stored
 * info's onChange, and every info change adds its LocationInfoDelta to pendingDeltas and schedules
 * validateAction. When that delayed action runs on the worker thread, or when apply is called
 * directly, the queued deltas are wrapped in a Delta and dispatched through onChange. Every public
 * entry point checks the worker thread, but only while mainThreadProtectionEnabled is true.
 */
package yo.lib.mp.model.location

import app.core2.Callback2
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.writeLog
import app.util2.TextUtils2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.DelayedAction

object LocationInfoCollection {
    internal val map = LinkedHashMap<String, LocationInfo>()
    var onChange = EventSignal<Event>()
    @JvmField
    var onInfoAdded = EventSignal<LocationInfo>()
    @JvmField
    var onInfoRemoved = EventSignal<LocationInfo>()
    /**
     * Declared before the init block because objects initialise in text order, and DelayedAction
     * must receive an already built callback.
     */
    private val onValidate = object : Callback2 {
        override fun run() {
            apply()
        }
    }
    val validateAction: DelayedAction
    var mainThreadProtectionEnabled = false

    init {
        validateAction = DelayedAction(onValidate, "LocationInfoCollection", getWorkerThread())
        assertThread()
    }

    /**
     * Deltas gathered since the last apply, in arrival order and without merging, so one id can
     * appear more than once.
     */
    private var pendingDeltas = ArrayList<LocationInfoDelta>()

    @JvmStatic
    fun apply() {
        assertThread()

        // The list is replaced before dispatching, so listeners that trigger further info changes
        // queue them for the next event. With nothing pending, an event with an empty Delta is
        // still sent.
        val delta = Delta(pendingDeltas)
        pendingDeltas = ArrayList<LocationInfoDelta>()

        onChange.dispatch(DeltaEvent("change", delta))
    }

    private fun assertThread() {
        if (!mainThreadProtectionEnabled) return
        getWorkerThread().checkThread()
    }

    @JvmStatic
    fun cloneCollectedIds(): Set<String> {
        assertThread()

        // A set, so ids that normalise to the same value collapse into one entry.
        val set = HashSet<String>()
        for (id in getMap().keys) {
            set.add(LocationId.normalizeId(id))
        }

        return set
    }

    @JvmStatic
    fun getMap(): MutableMap<String, LocationInfo> {
        assertThread()
        return map
    }

    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? {
        assertThread()
        if (id == null) return null
        val key: String = LocationId.stripGn(id)
        return getMap()[key]
    }

    @JvmStatic
    fun get (id: String) = checkNotNull(getOrNull(id))

    fun put(info: LocationInfo?) {
        assertThread()

        // Fails even though the type is nullable, so Java callers get an exception instead of
        // storing null.
        if (info == null) throw IllegalStateException("info is null")

        val serverInfo = info.serverInfo
        var id = info.id

        if (id.indexOf("gn:") == 0) {
            // strip prefix if possible
            id = id.substring(3)
        }
        // A district can only be stored after its city: if the city's normalised id is not in the
        // map, crash keys are recorded and put throws without changing the map.
        if (serverInfo.isDistrict) {
            val cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
            if (getOrNull(cityId) == null) {
                CrashReporter.setString("locationId", info.id)
                CrashReporter.setString("cityId", cityId)
                throw IllegalStateException("cityInfo missing")
            }
        }
        // An existing entry with the same id is overwritten, and the new info gets the listener
        // and an onInfoAdded dispatch anyway.
        getMap()[id] = info
        info.onChange.add(onInfoChange)
        onInfoAdded.dispatch(info)
    }

    fun remove(info: LocationInfo) {
        assertThread()

        var id = checkNotNull(info.id)



        id = LocationId.stripGn(id)
        // The listener is detached even when the id is absent. onInfoRemoved fires only when an
        // entry was actually removed.
        info.onChange.remove(onInfoChange)
        var success = getMap().remove(id) != null
        writeLog("LocationInfoCollection", "remove ${info.id} success $success")
        if (!success) return

        onInfoRemoved.dispatch(info)
    }

    override fun toString(): String {
        assertThread()

        var out = ""
        for ((k, v) in getMap()) {
            val id = LocationId.normalizeId(k)
            out += """
    $id, ${v.getName()}
    ${TextUtils2.indentText(v.toString())}


    """.trimIndent()
        }
        return out
    }

    fun remove(id: String) {
        assertThread()
        // Unlike remove(info), this neither detaches onInfoChange from the removed info nor
        // dispatches onInfoRemoved.
        getMap().remove(LocationId.stripGn(id))
    }

    private val onInfoChange = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            assertThread()
            // Assumes every info change event is a DeltaEvent carrying a LocationInfoDelta. Any
            // other event throws a ClassCastException here.
            val delta = (event as DeltaEvent).delta as LocationInfoDelta
            pendingDeltas.add(delta)
            validateAction.schedule()
        }
    }

    class Delta(val infoDeltas: List<LocationInfoDelta>) {
        override fun toString(): String {
            var out = "LocationInfoCollection\n"
            for (d in infoDeltas) {
                out += "$d\n"
            }
            return out
        }
    }
}
