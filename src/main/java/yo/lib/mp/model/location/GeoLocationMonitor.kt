/*
 * Tracks the device's position through an assigned LocationMonitor and hands LocationInfo results
 * to waiting GeoLocationRequestTask objects. setLocationService has to be called before anything
 * that reaches getLocationService, which throws while no service is set. Monitoring is kept on
 * while requestMonitoring calls outnumber releaseMonitoring calls or any request task is
 * registered, and updateMonitoring switches the service to match. Each location fix is compared
 * with the stored geo location and with any pending download; a move of more than 500 metres
 * starts a download. locationInfoKnown records a resolved location in
 * locationManager.geoLocationInfo and the visited list, then finishes every waiting task.
 */
package yo.lib.mp.model.location

import app.core2.logInfo
import app.task.LocationFix
import app.task.LocationMonitor
import app.task.OwnedTask
import math.haversineDistance
import app.time.DateTimeUtil
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal

class GeoLocationMonitor(private var locationManager: LocationManager) {
    private var _locationService: LocationMonitor? = null
    private var detectLocationTask: OwnedTask? = null
    private var isDisposed: Boolean = false
    private var isMonitoring: Boolean = false
    var locationInfo: LocationInfo? = null
        private set
    private var monitoringRequestCount: Int = 0
    val onLastGeoLocationChange = EventSignal<Event>()
    val visitedLocationIds = ArrayList<String>()
    private var locationRequestTasks = ArrayList<GeoLocationRequestTask>()

    /**
     * Runs a one-shot detection task. On finish it clears detectLocationTask and calls
     * updateMonitoring, which is how a requestMonitoring call turns into running monitoring. If
     * the service returns no task, the field stays null and nothing runs.
     */
    private fun detectLocation() {
        if (detectLocationTask != null) {
            throw IllegalStateException("androidLocationRequestTask is already running")
        }
        val task = getLocationService().createTaskWithCallback()
        this.detectLocationTask = task
        if (task != null) {
            task.onFinishSignal.addOnceListener(object : EventListener<Event> {
                override fun onEvent(e: Event?) {
                    detectLocationTask = null
                    updateMonitoring()
                }
            })
            task.start()
        }
    }

    /**
     * Returns true when the fix is more than 500 metres from lat/long. NaN coordinates mean no
     * earlier position, so they always count as significant. For example, a fix 300 m away gives
     * false.
     */
    private fun isSignificantlyAway(lat: Double, long: Double, fix: LocationFix): Boolean {
        // Unknown previous coordinates always count as significant
        var isSignificant = true
        if (!lat.isNaN() && !long.isNaN()) {
            val distance = haversineDistance(lat, long, fix.latitude, fix.longitude)
            isSignificant = distance > 500.0
            if (TRACE && !LocationMonitor.enabled) {
                logInfo(
                    "GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=$isSignificant\n" +
                        "distance between location and last lastGeoLocation is $distance meters"
                )
            }
        }
        return isSignificant;
    }

    /**
     * Three outcomes: a small move refreshes the timestamp, cancels any pending download and
     * answers the tasks with the current locationInfo. A large move near a pending download's
     * location lets that download continue. Any other large move cancels the pending download and
     * starts a new one for this fix.
     */
    private fun locationChange(fix: LocationFix) {
        if (TRACE) {
            logInfo("GeoLocationMonitor.locationChange(), ${fix.latitude},${fix.longitude}, accuracy=${fix.accuracy}")
        }
        var geoInfo = locationManager.geoLocationInfo;
        var needToDownload = isSignificantlyAway(geoInfo.latitude, geoInfo.longitude, fix)

        if (needToDownload) {
            logInfo("Significant location-change, ${fix.latitude},${fix.longitude}, accuracy=${fix.accuracy}, distance=${haversineDistance(geoInfo.latitude, geoInfo.longitude, fix.latitude, fix.longitude)}")
        }
        val locationInfoDownloader = checkNotNull(locationManager.locationInfoDownloader)

        val isPending = locationInfoDownloader.isPending()
        if (!needToDownload) {
            // The device is still at the known place, so this counts as another sighting of the
            // current location.
            geoInfo.lastCityIdTimestamp = DateTimeUtil.now()
            if (isPending) locationInfoDownloader.cancel()
        } else if (isPending) {
            val pendingLocation = locationInfoDownloader.getPendingLocation()
                ?: throw IllegalStateException("pendingLocation is null, but isPending, downloader=${locationInfoDownloader}")
            needToDownload = isSignificantlyAway(pendingLocation.latitude, pendingLocation.longitude, fix)
            if (TRACE) {
                logInfo("pending.needDownload=${needToDownload}, pendingLocation.getLatitude()=${pendingLocation.latitude}, pendingLocation.getLongitude()=${pendingLocation.longitude}")
            }
            if (!needToDownload) {
                // The pending download is for almost the same place, so the tasks keep waiting for
                // its result.
                return;
            }
            locationInfoDownloader.cancel()
        }
        if (needToDownload) {
            locationInfoDownloader.download(fix, false)
            return
        }
        // The loop runs over a copy, because finishing a task calls back into
        // onLocationRequestTaskFinish, which removes it from locationRequestTasks.
        val tasks = ArrayList<GeoLocationRequestTask>(locationRequestTasks)
        for (task in tasks) {
            task.onLocationDetectionFinish(locationInfo, null)
        }
    }

    private fun monitoringError(e: RsError) {
        // The snapshot array protects the loop from tasks removing themselves as they fail.
        for (task in locationRequestTasks.toTypedArray()) {
            task.onLocationDetectionFinish(null, e)
        }
    }

    private fun updateMonitoring() {
        val neededMonitoring = monitoringRequestCount != 0 || locationRequestTasks.size != 0
        if (TRACE) {
            logInfo("GeoLocationMonitor.updateMonitoring(), needMonitoring=" + neededMonitoring)
        }
        // When the service is already in the needed state, this returns without calling start or
        // stop again.
        if (getLocationService().monitoring == neededMonitoring) {
            return
        }
        if (!neededMonitoring) {
            getLocationService().stopMonitoring()
        } else {
            getLocationService().startMonitoring()
        }
    }

    fun dispose() {
        isDisposed = true
        getLocationService().finish()
    }

    /**
     * Moves locationId to the end of visitedLocationIds, so the newest entry is last. A duplicate
     * is removed first. Beyond 50 entries the oldest is dropped.
     */
    fun locationInfoKnown(lat: Double, long: Double, alt: Double, accuracy: Float, locationInfo: LocationInfo) {
        val locationId = locationInfo.id
        val visitedLocationIndex = visitedLocationIds.indexOf(locationId)
        if (visitedLocationIndex != -1) {
            visitedLocationIds.removeAt(visitedLocationIndex)
        }
        visitedLocationIds.add(locationId)

        if (visitedLocationIds.size > MAX_LAST_LOCATIONS) {
            visitedLocationIds.removeAt(0)
        }
        this.locationInfo = locationInfo
        if (TRACE) {
            logInfo("id=" + locationId + ", name=" + locationInfo.formatTitleWithSubtitle())
        }
        // This throws after visitedLocationIds and locationInfo have already been updated.
        if (LocationInfoCollection.getOrNull(locationId) == null) {
            throw RuntimeException("LocationInfo is null for locationId=" + locationId)
        }
        val geoInfo = locationManager.geoLocationInfo;
        geoInfo.setCoordinates(lat, long)
        geoInfo.altitude = alt
        geoInfo.accuracy = accuracy
        // oldCitId is the city of the incoming locationId, while newCitId is resolved from the id
        // still stored in geoInfo, which is replaced only further down.
        val oldCitId = LocationId.normalizeIdOrNull(locationManager.resolveCityIdOrNull(locationId))
        val oldLocationId = LocationId.normalizeIdOrNull(geoInfo.locationId)
        val newCitId =
            LocationId.normalizeIdOrNull(locationManager.resolveCityIdOrNull(geoInfo.locationId))
        // When the city changes, the stored city is added to recents only if both timestamps are
        // set and more than 2 hours (7,200,000 ms) passed between first and last sighting. For
        // example, 10:00 to 12:30 qualifies. The first-sighting clock then restarts.
        if (newCitId != oldCitId) {
            if (newCitId != null) {
                if (!DateTimeUtil.isEmpty(geoInfo.firstCityIdTimestamp) && !DateTimeUtil.isEmpty(geoInfo.lastCityIdTimestamp)) {
                   if (geoInfo.lastCityIdTimestamp - geoInfo.firstCityIdTimestamp > 2 * 60 * 60 * 1000) {
                        locationManager.addRecent(newCitId)
                    }
                }
            }
            geoInfo.firstCityIdTimestamp = DateTimeUtil.now()
        }
        if (oldLocationId != locationId) {
            geoInfo.locationId = locationId
        }
        // This runs on every call, so lastCityIdTimestamp minus firstCityIdTimestamp measures how
        // long the same city has been seen.
        geoInfo.lastCityIdTimestamp = DateTimeUtil.now()
        geoInfo.apply()
        onLastGeoLocationChange.dispatch(null)

        val tasks = ArrayList<GeoLocationRequestTask>(locationRequestTasks)
        for (task in tasks) {
            task.onLocationDetectionFinish(locationInfo, null)
        }
    }

    /**
     * If the task is null or not in the list, the list is unchanged; removing the last task lets
     * updateMonitoring stop the service unless requestMonitoring holds it on.
     */
    fun onLocationRequestTaskFinish(task: GeoLocationRequestTask?) {
        locationRequestTasks.remove(task)
        updateMonitoring()
    }

    /**
     * With monitoring already running, the task is answered at once from the cached locationInfo
     * unless a download is pending. In that case it waits for locationChange or locationInfoKnown.
     * Otherwise this starts monitoring.
     */
    fun onLocationRequestTaskStart(task: GeoLocationRequestTask) {
        locationRequestTasks.add(task)
        if (getLocationService().monitoring) {
            val locationInfoDownloader = checkNotNull(locationManager.locationInfoDownloader)
            if (locationInfo != null && !locationInfoDownloader.isPending()) {
                task.onLocationDetectionFinish(locationInfo, null)
            }
            return
        }
        updateMonitoring()
    }

    fun releaseMonitoring() {
        // Each call must match an earlier requestMonitoring; going below zero throws.
        if(monitoringRequestCount == 0) throw IllegalStateException("monitoringRequestCount is 0")
        monitoringRequestCount--
        updateMonitoring()
    }

    /**
     * This does not start monitoring directly. It runs one detection unless monitoring or a
     * detection is already active, and that detection's finish calls updateMonitoring.
     */
    fun requestMonitoring() {
        monitoringRequestCount++
        if (getLocationService().monitoring) return
        if (detectLocationTask != null) return
        detectLocation()
    }

    /**
     * The old service is detached and finished before the new one's listeners are added. Passing
     * the same instance again does nothing.
     */
    fun setLocationService(locationService: LocationMonitor) {
        if (_locationService == locationService) {
            return
        }
        val old_locationService = _locationService
        if (old_locationService != null) {
            old_locationService.locationFlow.removeListener(onLocationChange)
            old_locationService.errorFlow.removeListener(onMonitoringError)
            old_locationService.finish()
        }
        _locationService = locationService
        locationService.locationFlow.addListener(onLocationChange)
        locationService.errorFlow.addListener(onMonitoringError)
    }

    /**
     * Seeds locationInfo and the visited list from the stored geo location id. locationInfo stays
     * null if the collection does not have that id.
     */
    fun start() {
        val geoInfo = locationManager.geoLocationInfo
        val id = geoInfo.locationId
        if (id != null) {
            locationInfo = LocationInfoCollection.getOrNull(id)
            visitedLocationIds.add(id)
        }
    }

    /**
     * These are held as fields so that setLocationService can remove the same listener instances
     * from an old service.
     */
    private val onLocationChange = object : EventListener<LocationFix> {
        override fun onEvent(event: LocationFix?) {
            locationChange(checkNotNull(event))
        }
    }

    private val onMonitoringError = object : EventListener<RsError> {
        override fun onEvent(event: RsError?) {
            monitoringError(event as RsError)
        }
    }

    fun getLocationService(): LocationMonitor =
        _locationService ?: throw NullPointerException("locationService is not assigned yet")

    fun releaseHighAccuracy() {
        getLocationService().releaseHighAccuracy()
    }

    fun requestHighAccuracy() {
        getLocationService().requestHighAccuracy()
    }

    companion object {
        @JvmField
        var TRACE = false
        /**
         * This is the cap on visitedLocationIds applied in locationInfoKnown.
         */
        private const val MAX_LAST_LOCATIONS = 50
    }
}
