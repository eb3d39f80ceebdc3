/*
 * Keeps one selected location in step across two threads: the worker thread resolves ids, reads
 * LocationInfoCollection and listens to the location manager and main info, while the event loop
 * held in threadController owns the published id, info and flags. Worker-side handlers seal an
 * info snapshot and post it to the event loop, which sets fields, marks flags on the pending
 * LocationDelta and calls apply() to dispatch one CHANGE event. select hops to the worker for
 * mainSelect, and dispose sets isDisposed on the event loop, then detaches the worker-side
 * listeners by a worker post. Weather changes are folded into the same pending delta.
 */
package yo.lib.mp.model.location

import app.core2.Callback2
import app.core2.CrashReporter
import app.core2.getEventLoop
import app.core2.getWorkerThread
import platform.FeatureFlags
import platform.Platform
import astro.riseset.SolarTracker as SunMoonStateComputer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.location.weather.LocationWeather
import yo.lib.mp.model.location.weather.LocationWeatherDelta

class Location(val locationManager: LocationManager, @JvmField val clientItem: String) {
    var id: String? = null
        get() {
            threadController.checkThread()
            return field
        }
        private set

    var resolvedId: String? = null
        get() {
            threadController.checkThread()
            return field
        }
        internal set

    var info: LocationInfo? = null
        get() {
            threadController.checkThread()
            return field
        }
        internal set

    var isStubLocation = false
        get() {
            threadController.checkThread()
            return field
        }
        internal set

    @JvmField
    val name = clientItem

    /**
     * Attached only while the selected id is "#home". Deltas without all or home are ignored;
     * otherwise mainId is resolved again and the main-info listener is moved when the collection
     * returns a different object.
     */
    private val onLocationManagerChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            getWorkerThread().checkThread()
            if (isDisposed) return
            val d = (e as DeltaEvent).delta as LocationManagerDelta
            if (!d.all && !d.home) return
            // checkNotNull throws if the manager can no longer resolve the main id.
            val resolvedId = checkNotNull(locationManager.resolveId(mainId))
            val info = LocationInfoCollection.get(resolvedId)
            if (mainInfo != info) {
                mainInfo?.onChange?.removeListener(onMainInfoChange)
                info.onChange.addListener(onMainInfoChange)
                mainInfo = info
            }
            // Geo location holds only for "#home" with all three switches on; a missing one gives
            // false.
            val isGeoLocation =
                mainId == "#home" && locationManager.isGeoLocationEnabled() && FeatureFlags.isGeoLocationAllowed() && Platform.isLocationEnabled()
            isMainGeoLocation = isGeoLocation
            val geoLocationSeasonId = locationManager.geoLocationInfo.seasonId
            val isStubLocation = locationManager.fixedHomeId == null

            // When isAsBook is false a copy is sealed and posted, so the event loop does not read
            // the collection's own object.
            val infoContent =
                if (!threadController.isAsBook) info.copy()
                else info
            infoContent.seal()

            // isDisposed is checked again because dispose may run between this post and its
            // execution.
            threadController.post {
                if (isDisposed) return@post
                this@Location.resolvedId = resolvedId
                // A new wrapper is filled from the snapshot, so the published info is never the
                // collection's object.
                val content = LocationInfo(ServerLocationInfo())
                content.setContent(infoContent)
                this@Location.info = content
                this@Location.isGeoLocation = isGeoLocation
                this@Location.geoLocationSeasonId = geoLocationSeasonId
                this@Location.isStubLocation = isStubLocation
                delta.home = true
                delta.all = true
                apply()
            }
            // Runs on the worker at once, without waiting for the posted block.
            weather.locationSelected()
        }
    }

    private val onMainInfoChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            getWorkerThread().checkThread()
            val d = (e as DeltaEvent).delta as LocationInfoDelta
            if (isDisposed) return
            val info =
                mainInfo ?: throw IllegalStateException("myMainInfo is null")
            val infoContent =
                if (!threadController.isAsBook) info.copy()
                else info
            infoContent.seal()
            threadController.post {
                if (isDisposed) return@post
                // Content is copied into the existing wrapper only when it differs, but infoChange
                // still marks delta.info either way.
                if (this@Location.info != infoContent) {
                    this@Location.info?.setContent(infoContent)
                }
                infoChange()
            }
            weather.locationInfoChange(d)
        }
    }

    /**
     * If a weather delta is already pending, a second one replaces it with an all=true delta, so
     * the earlier change is not lost.
     */
    private val onWeatherChange =

        object : EventListener<Event> {

            override fun onEvent(e: Event?) {
                threadController.checkThread()
                var d: LocationWeatherDelta =
                    (e as DeltaEvent).delta as LocationWeatherDelta
                if (delta.weather != null) {
                    d = LocationWeatherDelta()
                    d.all = true
                }
                delta.weather = d
                apply()
            }
        }

    var mainId: String? = null
        get() {
            getWorkerThread().checkThread()
            return field
        }
        private set(value) {
            // Rejects null and any id that LocationId.stripGn reduces to an empty string.
            val c = checkNotNull(value)
            require(LocationId.stripGn(c) != "")
            field = c
        }

    var isGeoLocation = false
        get() {
            threadController.checkThread()
            return field
        }
        internal set

    /**
     * Consulted by seasonId only while isGeoLocation is true.
     */
    internal var geoLocationSeasonId: String? = null

    val sunMoonStateComputer: SunMoonStateComputer by lazy { SunMoonStateComputer() }

    /** Main location info */
    var mainInfo: LocationInfo? = null
        get() {
            getWorkerThread().checkThread()
            return field
        }
        private set

    @JvmField
    val onChange =
        EventSignal<Event>()

    /**
     * Construction throws when the current thread has no event loop.
     */
    val threadController: ThreadController = getEventLoop() ?: throw NullPointerException("threadController is null")

    internal fun infoChange() {
        threadController.checkThread()
        delta.info = true
        apply()
    }

    var isMainGeoLocation = false
        get() {
            getWorkerThread().checkThread()
            return field
        }
        private set

    /**
     * Tracks whether onLocationManagerChange is attached, so mainSelect adds or removes it only on
     * a change and dispose removes it only if attached.
     */
    private var isListeningHomeChange = false

    @JvmField
    val weather =
        LocationWeather(
            this
        )

    /**
     * Set on the event loop and read by the worker handlers and posted blocks to drop late work.
     */
    var isDisposed = false
    private var myDelta: LocationDelta? = null

    /**
     * Does nothing when no delta is pending. myDelta is cleared before dispatch, so a listener
     * that touches delta starts a new one.
     */
    fun apply() {
        threadController.checkThread()
        val d = myDelta ?: return
        val e = DeltaEvent(
            Event.CHANGE, d)
        myDelta = null
        onChange.dispatch(e)
    }

    /**
     * Weather is detached here on the event loop, while the manager and main-info listeners are
     * removed on the worker thread, where they are attached.
     */
    fun dispose() {
        threadController.checkThread()
        isDisposed = true
        weather.onChange.removeListener(onWeatherChange)
        weather.dispose()
        getWorkerThread().post {
            mainInfo?.onChange?.removeListener(onMainInfoChange)
            if (isListeningHomeChange) {
                locationManager.onChange.removeListener(onLocationManagerChange)
            }
        }
    }

    /**
     * Creates the pending delta on first access; later accesses before apply() return the same
     * object, so flags accumulate.
     */
    val delta: LocationDelta
        get() {
            var result = myDelta
            if (result != null) return result
            result = LocationDelta()
            myDelta = result
            return result
        }

    val mainResolvedId: String?
        get() {
            getWorkerThread().checkThread()
            val m = mainInfo
            return m?.id
            }

    /**
     * A geo location uses its geo season when one is set; otherwise, or with a null geo season,
     * the info's season is used.
     */
    val seasonId: String?
        get() {
            threadController.checkThread()
            if (isGeoLocation) {
                val id = geoLocationSeasonId
                if (id != null) return id
            }
            return info?.seasonId
        }

    /* for a GMT moment computes if it is dark for this location */
    fun isNightAtGmt(me: Long): Boolean {
        threadController.checkThread()
        val info = this.info ?: return false
        val geoLocation = info.getEarthPosition() ?: return false
        val sunMoon = sunMoonStateComputer
        sunMoon.setTime(me)
        val position = sunMoon.horizontalPosition(geoLocation)
        return position.angHeight < 0
    }

    /**
     * Throws if the id does not resolve, if the collection has no info (after recording resolvedId
     * in CrashReporter), or if the info is incomplete.
     */
    fun mainSelect(locationId: String, glCallback: Callback2) {
        getWorkerThread().checkThread()
        val c = LocationId.normalizeId(locationId)
        mainId = c
        val resolvedId: String = locationManager.resolveId(mainId) ?: throw RuntimeException("resolvedId is null")
        val info = LocationInfoCollection.getOrNull(resolvedId)
        if (info != null) {
            val isGeoLocation =
                mainId == "#home" && locationManager.isGeoLocationEnabled() && FeatureFlags.isGeoLocationAllowed() && Platform.isLocationEnabled()
            isMainGeoLocation = isGeoLocation
            val isStubLocation = locationManager.fixedHomeId == null
            val geoLocationSeasonId = locationManager.geoLocationInfo.seasonId
            if (!info.isComplete) {
                throw IllegalStateException(
                    """Location.select(), mainInfo is incomplete, id=$resolvedId, skipped"""
                )
            }
            mainInfo?.onChange?.removeListener(onMainInfoChange)
            mainInfo = info
            mainInfo?.onChange?.addListener(onMainInfoChange)
            // Compared against the raw locationId, not the normalized one.
            val needListen = "#home" == locationId
            if (isListeningHomeChange != needListen) {
                isListeningHomeChange = needListen
                if (isListeningHomeChange) {
                    locationManager.onChange.addListener(onLocationManagerChange)
                } else {
                    locationManager.onChange.removeListener(
                        onLocationManagerChange
                    )
                }
            }

            val infoContent =
                if (!threadController.isAsBook) info.copy()
                else info
            infoContent.seal()
            // The callback runs on every path here: when disposed, when the id is already selected
            // (no event then), and after a switch.
            threadController.post {
                if (isDisposed) {
                    glCallback.run()
                    return@post
                }
                if (this.id == locationId) {
                    glCallback.run()
                    return@post
                }
                this.id = locationId
                this.resolvedId = resolvedId
                // Weather is attached only when info goes from null to set; reset detaches it when
                // it clears info, so one attachment is kept.
                if (this.info == null) {
                    weather.onChange.addListener(onWeatherChange)
                }
                val c = LocationInfo(ServerLocationInfo())
                c.setContent(infoContent)
                this.info = c
                this.isGeoLocation = isGeoLocation
                this.isStubLocation = isStubLocation
                this.geoLocationSeasonId = geoLocationSeasonId
                delta.all = true
                delta.switched = true
                apply()
                glCallback.run()
            }
            weather.locationSelected()
        } else {
            CrashReporter.setString("resolvedId", resolvedId)
            throw IllegalStateException("LocationInfo is null")
        }
    }

    /**
     * Changes the landscape of the main location. For a geo location with the global landscape,
     * the geo landscape is changed instead.
     */
    fun mainSelectLandscape(landscapeId: String) {
        getWorkerThread().checkThread()
        // Throws when mainId has no city id.
        val resolvedId = locationManager.resolveCityIdOrNull(mainId) ?: throw IllegalStateException("Required value was null.")
        val info = LocationInfoCollection.get(resolvedId)
        // For a geo location whose city uses "#global", the city keeps "#global" and the chosen
        // landscape is stored on geoLocationInfo instead.
        if (isMainGeoLocation && "#global" == info.findLandscapeId()) {
            val geoLocationInfo = locationManager.geoLocationInfo
            // An unchanged landscape returns early, before any apply.
            if (geoLocationInfo.landscape == landscapeId) return
            info.setLandscapeId("#global")
            geoLocationInfo.landscape = landscapeId
        } else {
            if (info.landscapeId == landscapeId) return
            info.setLandscapeId(landscapeId)
        }
        // The info is applied, then the manager is invalidated and applied so its listeners see
        // the change.
        info.apply()
        locationManager.invalidate()
        locationManager.apply()
    }

    /**
     * Clears only the event-loop side and emits all and switched; mainId and mainInfo on the
     * worker are left as they are.
     */
    fun reset() {
        threadController.checkThread()
        id = null
        resolvedId = null
        if (info != null) {
            info = null
            weather.onChange.removeListener(onWeatherChange)
        }
        isGeoLocation = false
        isStubLocation = false
        geoLocationSeasonId = null
        delta.all = true
        delta.switched = true
        apply()
    }

    /**
     * Uses a callback that does nothing.
     */
    fun select(locationId: String) {
        select(locationId, object : Callback2 {

            override fun run() {

            }
        })
    }

    /**
     * mainSelect runs later on the worker; if it throws, the callback is not run.
     */
    fun select(locationId: String, glCallback: Callback2) {
        getWorkerThread().post {
            mainSelect(locationId, glCallback)
        }
    }

    val isHome: Boolean
        get() = "#home" == id

    fun requireInfo(): LocationInfo {
        // Throws IllegalStateException when no info has been published yet.
        return info ?: error("Required value was null.")
    }

    /**
     * Returns the city info of the current location info.
     */
    @Suppress("unused")
    fun resolveCityInfo(): LocationInfo? {
        return info?.resolveCityInfo()
    }

}
