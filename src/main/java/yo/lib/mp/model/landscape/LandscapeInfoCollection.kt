/*
 * Keeps every landscape info in a map keyed by id and merges changes into one pending
 * LandscapeInfoCollectionDelta. After initComplete, puts and each info's change events write into
 * that delta. The first write schedules a delayed validate on workerThread, and validate applies
 * every info, then dispatches the delta through onChange. Before initialization, puts record no
 * delta and change events are ignored.
 */
package yo.lib.mp.model.landscape

import app.core2.Callback2
import app.core2.Config
import app.core2.logError
import app.core2.workerThread
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.DelayedAction

/**
 * Singleton class. Contains all landscape infos.
 */
object LandscapeInfoCollection {
    /**
     * Event that is dispatched on main thread after all changes are applied.
     */
    var onChange = EventSignal<Event>()

    var isInitialized = false
    private val infoMap = HashMap<String, LandscapeInfo>()
    private var debugInfoMapIterating = false
    /**
     * Pending changes since the last validate; null means nothing is pending, and requestDelta
     * creates it on demand.
     */
    private var delta: LandscapeInfoCollectionDelta? = null
    private val validateAction = DelayedAction(object : Callback2 {
        override fun run() {
            validate()
        }
    }, "LandscapeInfoCollection.validate()", workerThread)
    private val onInfoChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val infoDelta = (event as DeltaEvent).data as LandscapeInfoDelta
            val id = checkNotNull(infoDelta.info.id)
            // Before initialization the change is dropped, but the cast and the id check above
            // still run.
            if (!isInitialized) return
            assertMainThread()
            requestDelta().put(id, infoDelta)
        }
    }

    @JvmStatic
    fun apply() {
        assertMainThread()
        // Runs validate now instead of waiting; validate still returns early unless validateAction
        // reports itself scheduled.
        validateAction.run()
    }

    private fun applyInvalidInfos() {
        assertMainThread()
        // Applies each stored info in HashMap order, not only the ones that changed.
        for (landscapeId in infoMap.keys) {
            val info = checkNotNull(infoMap[landscapeId])
            info.apply()
        }
        debugInfoMapIterating = false
    }

    @JvmStatic
    operator fun contains(info: LandscapeInfo): Boolean {
        assertMainThread()
        return infoMap[info.id] != null
    }

    @JvmStatic
    operator fun get(landscapeId: String): LandscapeInfo? {
        // Before initialization, lookups are allowed from any thread.
        if (isInitialized) assertMainThread()
        return infoMap[landscapeId]
    }

    @JvmStatic
    fun put(info: LandscapeInfo?) {
        if (isInitialized) assertMainThread()
        if (info == null) {
            logError("LandscapeInfoCollection.put(), info missing")
            return
        }
        val id = checkNotNull(info.id)
        check(id != "") { "landscapeId can't be null" }
        check(id != "#temp")
        // A duplicate id throws only with crash reporting enabled; otherwise the new info replaces
        // the map entry.
        if (Config.crashReportingEnabled && infoMap.containsKey(id)) {
            throw RuntimeException("Info collection already has item for " + id)
        }
        check(!debugInfoMapIterating) { "Info map iterating" }
        infoMap[id] = info
        // After initialization the listener is attached at once; before it, attaching is posted to
        // the worker thread and skipped if the info was removed meanwhile.
        if (isInitialized) {
            info.onChange.addListener(onInfoChange)
        } else {
            workerThread.post { if (infoMap[id] === info) info.onChange.addListener(onInfoChange) }
        }
        if (isInitialized) {
            // Each put after initialization records a whole-info delta for the id, which also
            // schedules validate.
            requestDelta().put(id, LandscapeInfoDelta(info))
        }
    }

    @JvmStatic
    fun remove(landscapeId: String) {
        assertMainThread()
        check(!debugInfoMapIterating) { "Info map iterating" }
        // Removing an id that is not present throws IllegalStateException, and no delta is
        // recorded for the removal.
        val info = checkNotNull(infoMap.remove(landscapeId))
        info.onChange.removeListener(onInfoChange)
    }

    private fun validate() {
        assertMainThread()
        // Skips the run when no delta request has scheduled the action, for example when apply is
        // called with nothing pending.
        if (!validateAction.isScheduled) return

        applyInvalidInfos()

        // Infos are applied even without a pending delta, but onChange fires only when one exists.
        val delta = this.delta ?: return

        // Cleared before dispatch, so a listener that changes infos starts a fresh delta and
        // schedules another validate.
        this.delta = null
        val event = DeltaEvent(Event.CHANGE, delta)
        onChange.dispatch(event)
    }

    fun has(landscapeId: String?): Boolean {
        assertMainThread()
        if (landscapeId == null) throw RuntimeException("landscapeId can't be null")
        return infoMap.containsKey(landscapeId)
    }

    fun initComplete() {
        if (isInitialized) throw IllegalStateException("already initialized")
        isInitialized = true
        // Discards any delta that was requested before initialization.
        delta = null
    }

    fun requestDelta(): LandscapeInfoCollectionDelta {
        assertMainThread()
        // The first request in a cycle creates the delta and schedules validate. Later requests
        // return the same object, so all changes merge into one onChange event.
        return this.delta ?: LandscapeInfoCollectionDelta().also {
            validateAction.schedule()
            delta = it
        }
    }

    private fun assertMainThread() {
        workerThread.assertThread()
    }
}
