/*
 * Keeps the location list used at startup and prunes it, on top of the shared location manager,
 * whose downloader is replaced when the cache is built. initialize checks once that the home
 * location exists, and resets it to the default if it does not. It then turns on main-thread
 * protection and subscribes to collection changes. Each change event, handled on the worker
 * thread, turns the landscape items of every location delta into flags on the global landscape
 * infos. purgeUnusedLocations builds the set of referenced ids: home, recent, geo, IP, widgets,
 * fixed home, and any info with a station, landscape or name, plus their city ids. It then removes
 * every other info except the default id.
 */
package app.startup

import alarm.WidgetsOptions
import app.core.AppHost
import app.core2.Config
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logInfo
import app.util3.Utils
import download.HostLocationInfoDownloader
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDelta
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import widget.WidgetConfig

class LocationCache {
    val locationManager: LocationManager = YoModel.locationManager
    /**
     * Per-instance guard, so initialize runs at most once on each cache.
     */
    private var initialized = false
    /**
     * Captured from WidgetsOptions when the cache is built; its widgetInfos are read when ids are
     * collected.
     */
    var widgetConfig: WidgetConfig = WidgetsOptions.instance.widgets
        private set

    val iconPicker: WeatherIconPicker = WeatherIconPicker()

    init {
        locationManager.locationInfoDownloader = HostLocationInfoDownloader()
    }

    private val onLocationChange = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Asserts that the event arrives on the worker thread.
            getWorkerThread().checkThread() // on worker thread
            // The casts require a DeltaEvent carrying a LocationInfoCollection.Delta; any other
            // event throws ClassCastException.
            val eventNow: DeltaEvent = event as DeltaEvent
            val delta = eventNow.delta as LocationInfoCollection.Delta
            logInfo("onLocationInfoCollectionChange(), delta...\n" + delta)
            for (d in delta.infoDeltas) {
                applyLandscapeDelta(d)
            }
        }
    }

    /**
     * Collects the ids of the home, recent, geo, IP and widget locations.
     */
    private fun collectHomeLocationIds(): HashSet<String> {
        val locationIds = HashSet<String>()
        locationIds.add(locationManager.resolveHomeId())
        val recentIds = locationManager.recentLocations
        locationIds.addAll(recentIds)

        val geoId = locationManager.geoLocationInfo.locationId
        if (geoId != null && !locationIds.contains(geoId)) locationIds.add(geoId)

        val ipInfo = locationManager.ipLocationInfo
        if (ipInfo != null) {
            // checkNotNull throws IllegalStateException if the IP info has no location id.
            val id = LocationId.normalizeId(checkNotNull(ipInfo.locationId))
            if (!locationIds.contains(id)) locationIds.add(id)
        }

        val infos = widgetConfig.widgetInfos
        for (info in infos) {
            // Widgets bound to "#home" are skipped, since the resolved home id is already in the
            // set.
            if (Utils.equalsNullSafe(info.locationId, "#home")) continue
            locationIds.add(info.locationId)
        }

        return locationIds
    }

    private fun collectUsedLocationIds(): HashSet<String> {
        val locationIds = collectHomeLocationIds()

        val collection = LocationInfoCollection

        val fixedHomeId = locationManager.fixedHomeId
        if (fixedHomeId != null) {
            locationIds.add(LocationId.normalizeId(fixedHomeId))
        }

        val ipInfo = locationManager.ipLocationInfo
        if (ipInfo != null) {
            val id: String? = ipInfo.locationId
            if (id != null) locationIds.add(LocationId.normalizeId(id))
        }

        // An info is kept even when nothing refers to it, as long as it has a station, a landscape
        // or a name.
        for ((key, info) in LocationInfoCollection.map) {
            val id: String = LocationId.normalizeId(key)
            if ((info.stationInfo != null || info.landscapeId != null || info.hasName()) && !locationIds.contains(id)) locationIds.add(id);
        }

        // City ids go into a separate set and are merged afterwards, because adding to locationIds
        // while iterating it would throw ConcurrentModificationException.
        val cityIds = HashSet<String>()
        for (id in locationIds) {
            val info = collection.getOrNull(id)
            // A missing info is logged and skipped, so one bad id does not stop the collection.
            if (info == null) {
                logError("info is null, locationId=" + id + ", fixedHomeId=" + fixedHomeId)
                continue
            }
            val cityId = info.serverInfo.cityId
            if (cityId != null) cityIds.add(LocationId.normalizeId(cityId))
        }

        locationIds.addAll(cityIds)

        return locationIds
    }

    private fun applyLandscapeDelta(delta: LocationInfoDelta) {
        val model = AppHost.instance.model
        val locationManager = model.locationManager
        val infoId = delta.id
        for (item in delta.landscapeItems) {
            // Each short id is expanded to a full landscape id; a LandscapeInfo is created and
            // registered if none exists yet.
            val id = LandscapeServer.resolveFenneRenUrl(item.shortId)
            var landscapeInfo = LandscapeInfoCollection[id]
            if (landscapeInfo == null) {
                landscapeInfo = LandscapeInfo(id)
                LandscapeInfoCollection.put(landscapeInfo)
            }
            // The new flag takes priority over reload: the item's flag is cleared and moved onto
            // the landscape info. For the current home location, isNotified is also reset.
            if (item.isNew) {
                logInfo("isNew, id=" + item.shortId)
                item.isNew = (false)
                landscapeInfo.isNew = (true)
                if (locationManager.resolveHomeId() == infoId) landscapeInfo.isNotified = (false)
            } else if (item.isReloadRequired) {
                logInfo("isReloadPending, id=" + item.shortId)
                item.isReloadRequired = (false)
                landscapeInfo.isRedownloadPending = (true)
            }
            // Each info is applied, then the collection once at the end.
            landscapeInfo.apply()
        }
        LandscapeInfoCollection.apply()
    }

    fun purgeUnusedLocations() {
        val ids = collectUsedLocationIds()
        val infoArray = LocationInfoCollection.map
        val unusedIds = ArrayList<String>()
        for (key in infoArray.keys) {
            // Keys are normalized before comparing, because the used set holds normalized ids.
            val id = LocationId.normalizeId(key)
            // the default location "2640729" is never purged
            if (!ids.contains(id) && LocationId.normalizeId("2640729") != LocationId.normalizeId(id)) unusedIds.add(id)
        }
        if (unusedIds.isEmpty()) return
        logInfo("purgeLocations: unused " + unusedIds.size + " of " + infoArray.size)
        for (i in unusedIds.indices) {
            // The lookup uses the stripGn form of the id; the cast throws if the map has no entry
            // under it.
            val id = LocationId.stripGn(unusedIds[i])
            val info = infoArray[id] as LocationInfo
            logInfo("location purged, id=" + id)
            // Checked before removal, so the home info is never removed here.
            if (info.id == locationManager.resolveHomeId()) throw IllegalStateException("Attempt to delete home")
            LocationInfoCollection.remove(info)
            if (info.serverInfo.id == "gn:2640729") throw IllegalStateException("removing Oxford")
        }
    }

    /** Applies the location changes made so far, so that lookups see them (TV settings). */
    fun update() {
        locationManager.apply()
    }

    /**
     * Has every listener of the locations refresh from scratch (the TV scene at its start, on the
     * GL thread); the location manager is changed on its worker thread.
     */
    fun reset() {
        // Posted to the worker thread, which owns the location manager; invalidate followed by
        // apply makes every listener reload.
        getWorkerThread().post {
            locationManager.invalidate()
            locationManager.apply()
        }
    }

    fun initialize() {
        if (initialized) throw IllegalStateException("Already initialized")
        initialized = true

        // A missing home info is reported with its id. With crash reporting enabled it throws;
        // otherwise it is recorded and home falls back to the default.
        val homeLocationId = locationManager.resolveHomeId()
        val homeInfo = LocationInfoCollection.getOrNull(homeLocationId)
        if (homeInfo == null) {
            CrashReporter.setString("homeId", homeLocationId)
            val error = IllegalStateException("homeInfo is null, Oxford assigned")
            if (Config.crashReportingEnabled) {
                throw error
            }
            else {
                CrashReporter.recordException(error)
            }
            YoModel.locationManager.resetHomeToDefault()
        }

        // Protection and the listener are set up only after home is valid, so deltas apply to a
        // consistent state.
        LocationInfoCollection.mainThreadProtectionEnabled = (true)
        LocationInfoCollection.onChange.add(onLocationChange)
    }

    companion object {
        var debugEnabled: Boolean = false
    }
}
