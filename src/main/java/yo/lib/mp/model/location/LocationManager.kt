/*
 * Keeps the app's locations: the selected id, what the alias "#home" stands for, and an ordered
 * list of recent locations in which favorites lead. Mutating calls record what changed in a
 * pending LocationManagerDelta through requestDelta, which also schedules a repository JSON write.
 * apply() then sends the pending delta as one DeltaEvent on onChange and clears it. "#home" is
 * resolved on demand by resolveId: the geo-location if geo-location is enabled, then the fixed
 * home, then the IP-detected location, then a built-in default id. start() must run before any
 * call that reaches requestDelta, because requestDelta checks isStarted; start() also turns on
 * thread assertions and begins geo-location watching.
 */
package yo.lib.mp.model.location

import app.core2.Config
import app.core2.CrashReporter
import app.core2.formatNumber
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logInfo
import app.core2.writeLog
import json.toJsonObject
import kotlinx.serialization.json.JsonArray
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.TaskEvent
import app.time.DelayTimer
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.location.geo.GeoLocationInfo

class LocationManager() {
    /**
     * Pending change set, or null when nothing has changed since the last apply(). requestDelta
     * creates it and apply() hands it out and clears it.
     */
    internal var delta: LocationManagerDelta? = null
    /**
     * While false, assertThread returns at once; start() turns it on and
     * setMainThreadProtectionEnabled passes the value on to ipLocationInfo, geoLocationInfo and
     * the repository.
     */
    private var isMainThreadProtectionEnabled = false
    @JvmField
    val repository = LocationRepository(this)
    val loadTask by lazy { LocationManagerLoadTask(this) }
    /**
     * May hold the alias "#home" rather than a resolved id, so readers need resolveId to reach the
     * actual location.
     */
    internal var selectedId = "#home"
        private set

    /**
     * Id of the location fixed as home
     */
    internal var fixedHomeId: String? = null
    /**
     * Running IP detection task, set by startIpLocationDetectTask; it is cleared after a
     * successful finish or by dispose().
     */
    private var ipLocationDetectTask: LocationInfoDownloadTask? = null

    /**
     * Set after IP detection succeeds; resolveId uses its locationId for "#home" when neither
     * geo-location nor a fixed home gives an id.
     */
    var ipLocationInfo: IpLocationInfo? = null
        get() {
            assertThread()
            return field
        }
    var locationInfoDownloader: LocationInfoDownloader? = null
    /**
     * One-minute timer (60000 ms) created and started by start() and stopped by dispose().
     */
    var liveTimer: DelayTimer? = null
        get() {
            assertThread()
            return field
        }
    /**
     * Whether "#home" follows the device geo-location. Change it with setGeoLocationEnabled, which
     * also starts or stops watching once the manager is started.
     */
    internal var isGeoLocationEnabled = false
    /**
     * Records whether the geo listeners are attached, so updateGeoLocationWatching and dispose add
     * or remove them exactly once.
     */
    private var isMonitoringGeoLocation = false
    val geoLocationMonitor = GeoLocationMonitor(this)
    val geoLocationInfo = GeoLocationInfo()

    var isStarted = false
    /**
     * Ordered recent ids. The add methods keep favorites as a leading block and insert new
     * non-favorites right after the last favorite. Every id here should also be a key of
     * recentLocationMap.
     */
    var recentLocations = ArrayList<String>()
        get() {
            assertThread()
            return field
        }
    /**
     * Favorite flag for each id in recentLocations; the two collections are changed together.
     */
    internal val recentLocationMap = HashMap<String, RecentLocation>()
    @JvmField
    var onChange = EventSignal<Event>()
    @JvmField
    var onStart = EventSignal<Any?>()
    /**
     * Radius in meters: 15 * 1000 = 15000 by default.
     */
    internal var transientWeatherRadiusMeters: Long = 15 * 1000

    init {
        // Protection is still off while the object is constructed, so this check returns at once.
        assertThread()
    }

    fun getFixedHomeId(): String? {
        assertThread()
        return fixedHomeId
    }

    fun getIpLocationDetectTask(): LocationInfoDownloadTask? {
        assertThread()
        return ipLocationDetectTask
    }

    fun setIpLocationDetectTask(task: LocationInfoDownloadTask?) {
        assertThread()
        ipLocationDetectTask = task
    }

    fun isGeoLocationEnabled(): Boolean {
        assertThread()
        return isGeoLocationEnabled
    }

    fun isMainThreadProtectionEnabled(): Boolean {
        return isMainThreadProtectionEnabled
    }

    fun getSelectedId(): String {
        assertThread()
        return selectedId
    }

    /**
     * invalidate marks everything as changed only after start; before that, the two collections
     * are simply emptied.
     */
    fun clearRecents() {
        assertThread()
        recentLocations.clear()
        recentLocationMap.clear()
        invalidate()
    }

    /**
     * Bulk-loads recents into an empty state. Each new entry gets isFavorite equal to
     * omitFavorites. An id repeated in the input is skipped, or fails the check in debug mode.
     */
    fun addRecents(recents: List<String>, omitFavorites: Boolean) {
        assertThread()
        writeLog(LOG_TAG, "addRecents: " + recents.size)
        // Precondition: both recent collections must be empty, otherwise this throws
        // IllegalStateException.
        check(!(recentLocations.isNotEmpty() || recentLocationMap.isNotEmpty())) { "Recents NOT empty" }
        for (id in recents) {
            if (recentLocations.contains(id)) {
                check(!Config.debugMode) { "Duplicate location $id" }
                continue
            }
            // A map entry with no list entry means the two collections disagree; the id is
            // reported to CrashReporter with its value and skipped.
            val recent = recentLocationMap[id]
            if (recent != null) {
                val crashReporter = CrashReporter
                crashReporter.setString("id", id)
                crashReporter.recordException(IllegalStateException("Location is already added"))
                continue
            }
            recentLocations.add(id)
            recentLocationMap[id] = RecentLocation(omitFavorites)
        }
        // An empty input changes nothing, so no change is recorded.
        if (recents.isEmpty()) return
        invalidate()
    }

    fun dispose() {
        // Detaches the geo listeners only if they are attached, then disposes the monitor, cancels
        // any pending IP detection, stops the timer and disposes the downloader. Any pending delta
        // is left as it is.
        assertThread()
        if (isMonitoringGeoLocation) {
            geoLocationMonitor.onLastGeoLocationChange.removeListener(onLastGeoLocationChange)
            geoLocationInfo.onChange.removeListener(onGeoLocationInfoChange)
            isMonitoringGeoLocation = false
        }
        geoLocationMonitor.dispose()
        getIpLocationDetectTask()?.let {
            it.cancel()
            setIpLocationDetectTask(null)
        }
        liveTimer?.let {
            it.stop()
            liveTimer = null
        }
        locationInfoDownloader?.dispose()
    }

    /**
     * Looks for the best cached weather record.
     * Visited geo-locations are searched from the latest one; if there are none, the resolved home is used.
     */
    fun findBestTransientWeatherRecord(requestId: String, callback: WeatherCacheRecord.Callback) {
        // The search index starts at ids.size - 1: with 3 visited ids it begins at index 2.
        // deepFindBestTransientWeatherRecord ends the search with null when it is given pos -1.
        // Both branches wrap the caller's callback in a LocationManager callback class.
        assertThread()
        val ids = geoLocationMonitor.visitedLocationIds
        if (ids.size == 0) {
            val request = createWeatherRequest(resolveHomeId(), requestId)
            if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) logInfo("No geo-locations found, looking for resolved home weather, request...\n" + request)
            WeatherManager.cache.asyncRequestRecord(request, LocationManagerHomeRecordCallback(callback))
            return
        }
        if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) logInfo("Start searching for best weather in visited geo-locations, requestId=$requestId...")
        deepFindBestTransientWeatherRecord(requestId, ids.size - 1, LocationManagerVisitedSearchCallback(callback))
    }

    /**
     * Resolves the city of the given location and returns the provider id selected for requestId there
     */
    fun findSelectedProviderId(locationId: String?, requestId: String): String? {
        assertThread()
        // An unresolvable location gives a null city id, and getOrNull with it leads to the null
        // return below.
        val info = LocationInfoCollection.getOrNull(resolveCityIdOrNull(locationId))

        if (info == null) {
            return null
        }
        // When the home location has a station and the request is "current", the stored "current"
        // provider is returned directly, skipping the fallback and the forecast rule below.
        if ("#home" == locationId && "current" == requestId && info.getStationInfo() != null) {
            return info.getProviderId("current")
        }
        var providerId = info.getProviderId(requestId)
        // If the location has no stored choice, WeatherManager supplies the provider, but only for
        // request ids where the client dictates the provider.
        if (providerId == null && WeatherManager.isClientDictatesProvider(requestId)) {
            providerId = WeatherManager.resolveProviderId(requestId)
        }
        // Example: a "forecast" request that resolved to "nws" for a location where isUsa is false
        // ends up with "yrno".
        if ("forecast" == requestId && "nws" == providerId && !info.isUsa) {
            // nws is not used outside USA
            providerId = "yrno"
        }
        return providerId
    }

    fun addFirstAutoDetectedLocation(info: LocationInfo?) {
        // Marks the info as auto-detected, gives its city the "#global" landscape unless the city
        // uses the village landscape, and makes it the fixed home. "#home" is then selected
        // without adding to recents; with a null info only that selection happens.
        assertThread()
        if (info != null) {
            info.setAutoDetected(true)
            val id = info.id
            val serverInfo = info.serverInfo
            // For a district, the landscape is set on its parent city record; cityId must be
            // non-null here or checkNotNull throws.
            val cityInfo = if (serverInfo.isDistrict) {
                LocationInfoCollection.get(checkNotNull(serverInfo.cityId))
            } else {
                info
            }
            if ("com.yowindow.village" != cityInfo.landscapeId) {
                cityInfo.setLandscapeId("#global")
            }
            setFixedHomeId(id)
        }
        selectLocation("#home", true)
    }

    private fun dispatchOnChange(delta: LocationManagerDelta) {
        // Wraps the delta in a DeltaEvent so listeners can read which parts changed.
        assertThread()
        val e = DeltaEvent(Event.create(), delta)
        onChange.dispatch(e)
    }

    private fun updateGeoLocationWatching() {
        assertThread()
        val isEnabled = isGeoLocationEnabled()
        // Returns early when the monitoring state already matches, which keeps listener adds and
        // removes balanced.
        if (isMonitoringGeoLocation == isEnabled) return
        isMonitoringGeoLocation = isEnabled
        val monitor = geoLocationMonitor
        if (!isEnabled) {
            monitor.onLastGeoLocationChange.removeListener(onLastGeoLocationChange)
            geoLocationInfo.onChange.removeListener(onGeoLocationInfoChange)
            monitor.releaseMonitoring()
        } else {
            monitor.onLastGeoLocationChange.addListener(onLastGeoLocationChange)
            geoLocationInfo.onChange.addListener(onGeoLocationInfoChange)
            monitor.requestMonitoring()
        }
    }

    fun resolveCityIdOrNull(locationId: String?): String? {
        // A null id gives null. An id whose resolved form has no LocationInfo is reported to
        // CrashReporter with both ids and the geo flag and gives null instead of throwing;
        // otherwise the info's city id is returned.
        assertThread()
        if (locationId == null) return null
        val resolvedId = resolveId(locationId)
        val info = LocationInfoCollection.getOrNull(resolvedId)
        if (info == null) {
            val crashReporter = CrashReporter
            crashReporter.setString("locationId", locationId)
            crashReporter.setString("resolvedId", resolvedId)
            crashReporter.setBoolean("isGeoLocationEnabled", isGeoLocationEnabled())
            crashReporter.recordException(IllegalStateException("location not found for resolvedId"))
            return null
        }
        return info.resolveCityId()
    }

    fun removeRecent(locationId: String) {
        assertThread()
        // Debug mode checks that the id is in both collections; in release mode a missing id is
        // removed without complaint.
        writeLog(LOG_TAG, "removeRecent: $locationId")
        if (Config.debugMode) {
            check(recentLocations.contains(locationId)) { "Recent NOT found $locationId" }
            check(recentLocationMap.containsKey(locationId)) { "Recent NOT found in Map $locationId" }
        }
        recentLocations.remove(locationId)
        if (Config.debugMode && recentLocations.contains(locationId)) {
            logError("Location was NOT removed $locationId")
        }
        // If copies are still in the list after the single remove, every entry accepted by
        // LocationIdMatcher for this id is removed too.
        if (recentLocations.contains(locationId)) {
            recentLocations.removeAll(LocationIdMatcher(locationId))
        }
        recentLocationMap.remove(locationId)
        // Only the recents flag is raised here, and only once started, because requestDelta
        // requires isStarted.
        if (isStarted) {
            requestDelta().recents = true
        }
    }

    /**
     * Return true if given recentLocationId is on fav list
     */
    fun isFavorite(recentLocationId: String?): Boolean {
        assertThread()
        // Precondition: the id must be a key of recentLocationMap; otherwise the cast of null to
        // RecentLocation throws.
        val recent = recentLocationMap[recentLocationId] as RecentLocation
        return recent.isFavorite
    }


    fun getRecentLocation(): String? {
        assertThread()
        // The first entry: a favorite when any favorites lead the list, otherwise the most
        // recently placed non-favorite.
        return if (recentLocations.isEmpty()) null else recentLocations[0]
    }

    fun invalidate() {
        assertThread()
        // Before start there is no delta to mark, since requestDelta would fail its isStarted
        // check.
        if (!isStarted) {
            return
        }
        requestDelta().all = true
    }

    /**
     * Swaps positions of two recent locations
     */
    fun swapRecents(fromLocationId: String, toLocationId: String) {
        // Both ids are resolved before lookup and "#home" is refused for either side. The change
        // is reported through the selection flag rather than the recents flag.
        writeLog(LOG_TAG, "swapRecents: $fromLocationId <=> $toLocationId")
        if ("#home" == fromLocationId) throw RuntimeException("Home location not")
        if ("#home" == toLocationId) throw RuntimeException("Home location not")
        val location1Id = checkNotNull(resolveId(fromLocationId))
        val location2Id = checkNotNull(resolveId(toLocationId))
        val index1 = recentLocations.indexOf(location1Id)
        val index2 = recentLocations.indexOf(location2Id)
        writeLog(LOG_TAG, "swapRecents: from $index1, to $index2")
        recentLocations[index1] = location2Id
        recentLocations[index2] = location1Id
        if (isStarted) {
            requestDelta().selection = true
        }
    }

    // listens to geo location info change
    private val onGeoLocationInfoChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            requestDelta().home = true
        }
    }

    /**
     * Updates weather from local cache only.
     */
    fun updateWeatherFromCache(locationId: String?, requestId: String?) {
        assertThread()
        // No callback is passed, so nothing here receives the cached record.
        val request = createWeatherRequest(locationId, requestId)
        WeatherManager.cache.asyncRequestRecord(request, null)
    }

    private fun validateLocationId(locationId: String) {
        // Ids must carry the "gn:" prefix; any other id throws IllegalStateException.
        check(locationId.startsWith("gn:")) { "gn missing, id=$locationId" }
        if ("" == locationId) {
            val ex = IllegalStateException("locationId can't be null or empty")
            if (Config.debugMode) {
                throw ex
            }
            CrashReporter.recordException(ex)
            return
        }
    }

    /**
     * Adds demo locations to recents
     */
    private fun addDefaultLocations() {
        // Parses the embedded JSON, takes its "location" array and builds a LocationInfo from each
        // element. Each info is stored in LocationInfoCollection and its id collected in array
        // order. The ids are then added as recents and the change is dispatched. start() calls
        // this only on first launch.
        val locationIds = ArrayList<String>()
            val jsonArray = JsonHelper.getArray(toJsonObject(JsonHelper.parseElement("""{
		"location" :[
		{
         "landscape": "com.yowindow.town",
		  "demo": "true",
         "server": {
             "id": "gn:3067696",
             "name": "Prague",
             "path": "3077311/3067695/3067696",
             "latitude": "50.09",
             "longitude": "14.42",
             "e_time_zone": "2:00",
             "season_map": "02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter",
             "icao_id": "LKKB",
             "e_digest": "83f6a0282de2f43a30f4ee021e6f99ba_2:00"
            }
        },
        {
		     "demo": "true",
            "server": {
"icao_distance": "1.82548",
"id": "5128581",
"latitude": "40.71",
"longitude": "-74.01",
"season_map": "02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter",
"p": "8175133",
"e_digest": "ca0242db9123aef4dc2bb5e3f405fb13_-5:00",
"elevation": "57",
"e_time_zone": "-5:00",
"path": "6252001/5128638/5128581",
"landscapes": {
"l": [
{
"id": "640",
"name": "Empire State Building",
"v": "9",
"geoname_id": "5128581"
},
{
"id": "150",
"name": "Liberty Statue",
"geoname_id": "5128581"
},
{
"id": "203",
"name": "Lower Manhattan",
"geoname_id": "5128581"
},
{
"geoname_id": "5128581",
"name": "New York skyline",
"id": "204"
},
{
"id": "210",
"name": "Brooklyn Bridge",
"geoname_id": "5128581"
},
{
"id": "147",
"name": "Chrysler Building",
"geoname_id": "5128581"
}
]
},
"country_name": "United States",
"icao_name": "MANHATTAN/DWNTWN",
"name": "New York",
"icao_id": "KJRB"
}
		  },
         {
             "landscape": "com.yowindow.valley",
		      "demo": "true",
             "server": {
                 "id": "gn:2775220",
                 "name": "Innsbruck",
                 "path": "2782113/2763586/2775220",
                 "latitude": "47.26",
                 "longitude": "11.39",
                 "e_time_zone": "2:00",
                 "season_map": "03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter",
                 "icao_id": "LOWI",
                 "e_digest": "6c404058d1c87b2fcb325bec9fc4251a_2:00",
                 "currentProviderId": "metar",
                 "forecastProviderId": "yrno"
             }
         },


        {
            "landscape": "com.yowindow.oriental",
		     "demo": "true",
		    "server": {
                "id": "gn:1850147",
                "name": "Tokyo",
                "path": "1861060/1850144/1850147",
                "latitude": "35.61",
                "longitude": "139.58",
                "e_time_zone": "9:00",
                "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                "icao": "RJTT",
                "e_digest": "676089cc3f26ba1f7b105a10c12e4ad2_9:00"
            }
        },
        {
            "landscape": "com.yowindow.seaside",
		     "demo": "true",
		    "server": {
                "id": "gn:5368361",
                "name": "Los Angeles",
                "path": "6252001/5332921/5368361",
                "latitude": "34.05",
                "longitude": "-118.24",
                "e_time_zone": "-8:00",
                "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                "icao": "KCQT",
                "e_digest": "b1daac9c30d379a57eb0ef40a30aac65_-8:00"
            }
        },
        {
  "demo": "true",
  "server": {
    "id": "2643743",
    "name": "London",
    "path": "2635167/6269131/2643743",
    "latitude": "51.51",
    "longitude": "-0.13",
    "p": "7556900",
    "elevation": "25",
    "country_name": "United Kingdom",
    "e_digest": "9663e929e368fb4f64e43460267de3b1_01:00",
    "e_time_zone": "01:00",
    "season_map": "01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked",
    "feature_code": "PPLC",
    "icao_id": "EGRB",
    "landscapes": {
        "l": [
        {
            "id": "1717",
                "v": "2",
            "name": "Shard and Bridge Tower",
            "geoname_id": "2643743"
        },
        {
            "id": "558",
                "geoname_id": "2643743",
            "v": "3",
            "name": "Parliament"
        },
        {
            "name": "Saint Paul Cathedral",
                "v": "3",
            "geoname_id": "2643743",
            "id": "504"
        },
        {
            "geoname_id": "2643743",
                "v": "2",
            "name": "Ayuntamiento",
            "id": "1852"
        },
        {
            "id": "506",
                "geoname_id": "2643743",
            "name": "Tower Bridge",
            "v": "3"
        },
        {
            "id": "505",
                "geoname_id": "2643743",
            "v": "2",
            "name": "Tower"
        },
        {
            "v": "2",
                "name": "London skyline",
            "geoname_id": "2643743",
            "id": "502"
        },
        {
            "geoname_id": "2643743",
                "name": "Buckingham Palace",
            "v": "2",
            "id": "501"
        },
        {
            "id": "1851",
                "name": "North Bank",
            "v": "2",
            "geoname_id": "2643743"
        },
        {
            "name": "The Shard 2",
                "geoname_id": "2643743",
            "id": "2223"
        }
]
    }
    }
    }
]
       }""")), "location") as JsonArray

            for (value in jsonArray) {
                var info: LocationInfo
                val json = value
                // Each element is read into a fresh LocationInfo, so its id comes from the
                // element's "server" data.
                info = LocationInfo(null)
                info.readJson(json)
                locationIds.add(info.id)
                LocationInfoCollection.put(info)
            }

        // addRecents calls invalidate, and because start() sets isStarted first this raises the
        // "all" flag that apply() then dispatches.
        addRecents(locationIds, false)
        apply()
    }

    internal fun deepFindBestTransientWeatherRecord(requestId: String, pos: Int, callback: WeatherCacheRecord.Callback) {
        // One step of the backward search over visited geo-locations. The cache lookup for the id
        // at pos is handed to LocationManagerVisitedRecordCallback together with pos, so that
        // callback can continue or finish the search.
        assertThread()
        val visitedLocationIds = geoLocationMonitor.visitedLocationIds
        if (pos == -1) {
            // all visited locations are searched, nothing found
            callback.run(null)
            return
        }
        val locationId = visitedLocationIds[pos]
        val info = LocationInfoCollection.get(locationId)
        val request = createWeatherRequest(locationId, requestId)
        WeatherManager.cache.asyncRequestRecord(request, LocationManagerVisitedRecordCallback(info, this@LocationManager, callback, requestId, pos))
    }

    /**
     * Returns the resolved id of the home location
     */
    fun resolveHomeId(): String {
        assertThread()
        // resolveId always returns a non-null id for "#home", so this check does not fail.
        return checkNotNull(resolveId("#home"))
    }

    fun createWeatherRequest(locationId: String?, requestId: String?): WeatherRequest {
        assertThread()
        return createWeatherRequest(locationId, requestId, null)
    }

    fun resolveId(locationId: String?): String? {
        // For "#home" the order is: the geo-location id when geo-location is enabled and known,
        // then the fixed home, then the IP-detected id, then the normalized built-in default. Any
        // other id is only passed through LocationId.normalizeId.
        assertThread()
        if (locationId == null) return null
        if ("#home" == locationId) {
            if (isGeoLocationEnabled()) {
                val geoLocationId = geoLocationInfo.locationId
                if (geoLocationId != null) return geoLocationId
            }
            if (getFixedHomeId() != null) return getFixedHomeId()
            val ipLocationId = ipLocationInfo?.locationId
            if (ipLocationId != null) return ipLocationId
            return LocationId.normalizeId("2640729")
        }
        return LocationId.normalizeId(locationId)
    }

    fun resolveProviderId(locationId: String?, requestId: String): String {
        // Tries each source in turn until one gives a provider: the location's selected provider,
        // WeatherManager's global setting, the server info's provider, the USA forecast provider
        // for USA locations, and finally WeatherManager.resolveProviderId. Example: "forecast" for
        // a non-USA location with nothing stored that ends on "nws" returns "yrno".
        assertThread()
        val resolvedId = checkNotNull(resolveId(locationId))
        // Resolves "#home" to its current target before looking up the info used for the server
        // provider and the USA test.
        val info = LocationInfoCollection.get(resolvedId)
        var providerId = findSelectedProviderId(locationId, requestId)
        if (providerId == null) {
            providerId = WeatherManager.getProviderId(requestId)
        }
        if (providerId == null) {
            providerId = info.serverInfo.getProviderId(requestId)
        }
        if (providerId == null && "forecast" == requestId) {
            if (info.isUsa) providerId = WeatherManager.getUsaForecastProviderId()
        }
        if (providerId == null) {
            providerId = WeatherManager.resolveProviderId(requestId)
        }
        if ("forecast" == requestId && "nws" == providerId) {
            // nws is not used outside USA
            if (!info.isUsa) providerId = "yrno"
        }
        return providerId
    }

    /**
     * Returns true if id is in recent list
     */
    fun hasRecent(id: String?): Boolean {
        assertThread()
        // lastIndexOf returns -1 only when the id is absent, so this works like contains, and a
        // null id gives false.
        return recentLocations.lastIndexOf(id) != -1
    }

    fun moveToTop(recentLocationId: String) {
        // Moves a recent to index 0 without requesting a delta. A non-favorite may not move above
        // a leading favorite. Example: with [A, B, C] all non-favorites, C gives [C, A, B]; with A
        // a favorite and C not, the call throws.
        assertThread()
        check("#home" != recentLocationId)
        val locationId = checkNotNull(resolveId(recentLocationId))
        check(recentLocations.contains(locationId)) { "Unknown location id=$locationId" }
        check(recentLocationMap.containsKey(locationId)) { "Location id=$locationId is not present in map" }
        check(recentLocations.isNotEmpty()) { "Recent location list is empty" }
        val movedRecent = checkNotNull(recentLocationMap[recentLocationId])
        val fromIndex = recentLocations.indexOf(locationId)
        writeLog(LOG_TAG, "moveToTop: $recentLocationId, from=$fromIndex")
        // Already at the top means nothing changes.
        if (fromIndex != 0) {
            val currentTopLocationId = recentLocations.first()
            val topRecent = checkNotNull(recentLocationMap[currentTopLocationId])
            if (!movedRecent.isFavorite && topRecent.isFavorite) {
                error("Invalid recent locations state: movedRecent.isFavorite=" + movedRecent.isFavorite + ", topRecent.isFavorite=" + topRecent.isFavorite)
            }
            recentLocations.removeAt(fromIndex)
            recentLocations.add(0, recentLocationId)
        }
    }

    internal fun setSelectedId(value: String) {
        // Stores the id without recording a change; selectLocation requests the selection flag
        // itself.
        assertThread()
        selectedId = value
    }

    /**
     * Sets favorite state of a location which should be already added to list of recents
     */
    fun setFavorite(locationId: String, value: Boolean) {
        // Flipping the flag moves the id to just after the last remaining favorite. Example: [F1,
        // F2, N1, N2] with N2 made a favorite becomes [F1, F2, N1], lastFavIndex is 1, and N2 is
        // inserted at 2, giving [F1, F2, N2, N1].
        assertThread()
        writeLog(LOG_TAG, "setFavorite: $locationId, $value")
        if ("#home" == locationId) {
            throw RuntimeException("Home location not allowed in favorites")
        }
        val id = checkNotNull(resolveId(locationId))
        check(id.startsWith("gn:")) { "gn missing, id=$locationId" }
        if ("" == id) {
            CrashReporter.recordException(IllegalStateException("locationId can't be null or empty"))
        }
        if (!recentLocationMap.containsKey(id)) {
            throw RuntimeException("unknown location id: $id")
        }
        val recent = checkNotNull(recentLocationMap[id])
        // The call must change the state; setting the current value throws.
        check(recent.isFavorite != value) { "Location is already in state isFavorite=$value" }
        recent.isFavorite = value
        recentLocations.remove(id)
        // Walks backward from the end; after previous(), nextIndex() is the index of the element
        // just returned, which is the last favorite.
        val iterator = recentLocations.listIterator(recentLocations.size)
        var lastFavIndex = -1
        while (iterator.hasPrevious()) {
            val recentLocationId = iterator.previous()
            val recent2 = recentLocationMap[recentLocationId]
            if (recent2 != null && recent2.isFavorite) {
                lastFavIndex = iterator.nextIndex()
                break
            }
        }
        // No favorite left means insertion at the front.
        val pos = if (lastFavIndex < 0) 0 else lastFavIndex + 1
        val containsId = recentLocations.contains(locationId)
        check(!(Config.debugMode && containsId)) { "Duplicate location $locationId" }
        if (!containsId) {
            recentLocations.add(pos, id)
        }
        if (isStarted) {
            requestDelta().selection = true
        }
    }

    fun addRecentAndPurgeOld(id: String) {
        // "#home" is rejected: it throws in debug mode, and otherwise is reported and ignored.
        // Valid ids are added and then the list is trimmed to the limit.
        assertThread()
        if ("#home" == id) {
            val error = IllegalStateException("Home location not allowed in recents")
            if (Config.debugMode) {
                throw error
            }
            CrashReporter.recordException(error)
            return
        }
        addRecent(id)
        purgeOldRecents()
    }

    /**
     * Removes non-favorite recents from the end of the list while it is longer than MAX_RECENT_LOCATIONS_COUNT
     */
    private fun purgeOldRecents() {
        // Drops trailing entries while the list is longer than MAX_RECENT_LOCATIONS_COUNT.
        // Example: 71 entries with a non-favorite last leaves 70.
        assertThread()
        while (recentLocations.size > MAX_RECENT_LOCATIONS_COUNT) {
            val recentId = recentLocations[recentLocations.size - 1]
            val recent = recentLocationMap[recentId] as RecentLocation
            // Stops at a favorite, so favorites are never purged even when the list stays over the
            // limit.
            if (recent.isFavorite) {
                break
            }
            recentLocations.removeAt(recentLocations.size - 1)
            recentLocationMap.remove(recentId)
            val containsId = Config.debugMode && recentLocations.contains(recentId)
            check(!containsId) { "Duplicate location id $recentId" }
            writeLog(LOG_TAG, "removeOldRecents: removing " + recentId)
        }
    }

    fun addRecent(pos: Int, id: String) {
        // Inserts at the requested position but never inside the favorite block; an existing
        // favorite is left where it is. Unlike addRecent(id), this records no delta.
        writeLog(LOG_TAG, "addRecent: pos=$pos, $id")
        assertThread()
        validateLocationId(id)
        val hasRecent = recentLocationMap.containsKey(id)
        if (hasRecent) {
            val recent = checkNotNull(recentLocationMap[id])
            if (recent.isFavorite) {
                return
            }
            recentLocations.remove(id)
        }
        var insertPos = pos
        val iterator = recentLocations.listIterator(recentLocations.size)
        var lastFavIndex = -1
        while (iterator.hasPrevious()) {
            val recentLocationId = iterator.previous()
            val recent2 = recentLocationMap[recentLocationId]
            if (recent2 != null && recent2.isFavorite) {
                lastFavIndex = iterator.nextIndex()
                break
            }
        }
        // Example: favorites at indices 0 and 1 give lastFavIndex 1, so a requested pos of 0
        // becomes 2.
        insertPos = if (insertPos <= lastFavIndex) {
            lastFavIndex + 1
        } else {
            insertPos
        }
        // A position past the last index becomes -1, which means append: with 5 entries, pos 7
        // appends at the end.
        insertPos = if (insertPos > recentLocations.size - 1) {
            -1
        } else {
            insertPos
        }
        check(!(Config.debugMode && recentLocations.contains(id))) { "Duplicate location id=$id" }
        writeLog(LOG_TAG, "addRecent: inserting to pos=$insertPos")
        if (!recentLocations.contains(id)) {
            if (insertPos < 0) {
                recentLocations.add(id)
            } else {
                recentLocations.add(insertPos, id)
            }
        }
        if (!hasRecent) {
            recentLocationMap[id] = RecentLocation()
        }
        // In debug mode, checks that the id ended up in both the list and the map.
        check(!Config.debugMode || recentLocations.contains(id) && recentLocationMap.containsKey(id)) { "Inconsistent recent location collection state" }
    }

    fun addRecent(id: String) {
        // Re-adding a non-favorite moves it to just after the favorite block; a favorite stays
        // put. Example: [F1, N1, N2] plus N3 gives pos 1, so the list becomes [F1, N3, N1, N2].
        assertThread()
        writeLog(LOG_TAG, "addRecent: $id")
        validateLocationId(id)
        val hasRecent = recentLocationMap.containsKey(id)
        if (hasRecent) {
            val recent = checkNotNull(recentLocationMap[id])
            if (recent.isFavorite) {
                return
            }
            recentLocations.remove(id)
        }
        val iterator = recentLocations.listIterator(recentLocations.size)
        var lastFavIndex = -1
        while (iterator.hasPrevious()) {
            val recentLocationId = iterator.previous()
            val recent2 = recentLocationMap[recentLocationId]
            if (recent2 != null && recent2.isFavorite) {
                lastFavIndex = iterator.nextIndex()
                break
            }
        }
        val pos = if (lastFavIndex >= 0) lastFavIndex + 1 else 0
        check(!(Config.debugMode && recentLocations.contains(id))) { "Duplicate location id=$id" }
        if (!recentLocations.contains(id)) {
            recentLocations.add(pos, id)
        }
        if (!hasRecent) {
            recentLocationMap[id] = RecentLocation()
        }
        check(!Config.debugMode || recentLocations.contains(id) && recentLocationMap.containsKey(id)) { "Inconsistent recent location collection state" }
        // The recents flag is raised only once started.
        if (isStarted) {
            requestDelta().recents = true
        }
    }

    fun resolveDefaultProviderId(locationId: String?, requestId: String): String {
        // Ignores the user's selected provider: it uses the city's server-info provider, or else
        // WeatherManager's default. It throws if the location has no resolvable city.
        assertThread()
        val cityId = checkNotNull(resolveCityIdOrNull(locationId))
        val providerId = LocationInfoCollection.get(cityId).serverInfo.getProviderId(requestId)
        return providerId ?: WeatherManager.resolveProviderId(requestId)
    }

    fun requestDelta(): LocationManagerDelta {
        // Throws before start. Creates the delta on the first call after apply(), and every call
        // schedules a repository JSON write even if the delta already exists.
        assertThread()
        check(isStarted)
        var delta = this.delta
        if (delta == null) {
            delta = LocationManagerDelta()
            this.delta = delta
        }
        repository.scheduleWriteJson()
        return delta
    }

    /**
     * This sets the default location as the last geo-location, disables geo-location and clears
     * the fixed home and the IP location, so "#home" falls back to the default. The default's
     * LocationInfo must already be in LocationInfoCollection.
     */
    fun resetHomeToDefault() {
        // The default id is written as the last geo-location before geo-location is turned off.
        // With no fixed home and no IP info, resolveId("#home") then falls back to this same
        // default. setFixedHomeId(null) also records a non-fatal report to CrashReporter. apply()
        // at the end dispatches all the flags raised here at once.
        val locationId = LocationId.normalizeId("2640729")
        ipLocationInfo = null
        geoLocationInfo.locationId = locationId
        val earthPosition = LocationInfoCollection.get(locationId).serverInfo.earthPosition
        geoLocationInfo.setCoordinates(earthPosition.latitude, earthPosition.longitude)
        geoLocationInfo.apply()
        setGeoLocationEnabled(false)
        setFixedHomeId(null)
        selectLocation("#home", true)
        apply()
    }

    fun selectHomeLocation(info: LocationInfo) {
        // Selects "#home" first and then fixes the home, so once started the delta carries both
        // the selection and the home flags.
        assertThread()
        val id = info.id
        selectLocation("#home", true)
        setFixedHomeId(id)
    }

    fun selectLocation(id: String) {
        assertThread()
        selectLocation(id, false)
    }

    fun selectLocation(id: String, omitRecent: Boolean) {
        // Returns early, with no delta, when the stored id already equals the given one, so
        // "#home" stays selected across home changes. Unless omitRecent is true, the resolved
        // location must have a "gn:" id and a LocationInfo before the id is added to recents.
        assertThread()
        writeLog(LOG_TAG, "selectLocation: id=$id, sr=$omitRecent")
        if (getSelectedId() == id) return
        val selectedId = resolveId(id)
        if (selectedId != null && !omitRecent) {
            check(selectedId.startsWith("gn:")) { "gn missing, id=$selectedId" }
            if ("#home" == id) {
                val error = IllegalStateException("Home location not allowed in recents")
                if (Config.debugMode) {
                    throw error
                }
                CrashReporter.recordException(error)
            }
            val info = LocationInfoCollection.getOrNull(selectedId)
            // With no LocationInfo, selection is abandoned: it throws when logging is enabled, and
            // otherwise reports and returns without changing the selection.
            if (info == null) {
                val crashReporter = CrashReporter
                crashReporter.setString("id", id)
                val e = IllegalStateException("info missing")
                if (Config.logEnabled) {
                    throw e
                }
                crashReporter.recordException(e)
                return
            }
            addRecentAndPurgeOld(id)
        }
        setSelectedId(id)
        if (isStarted) {
            requestDelta().selection = true
        }
    }

    fun setFixedHomeId(locationId: String?) {
        // Replacing one fixed home with another pushes the old id into recents and marks
        // everything as changed; any change marks home. Setting null is reported as a non-fatal
        // exception but still applied.
        assertThread()
        if (getFixedHomeId() == locationId) return
        if (locationId == null) {
            CrashReporter.recordException(IllegalStateException("setFixedHomeId(), fixedHomeId is null"))
        }
        val oldId = fixedHomeId
        fixedHomeId = locationId
        if (locationId != null && oldId != null) {
            addRecent(oldId)
            if (isStarted) {
                requestDelta().all = true
            }
        }
        if (isStarted) {
            requestDelta().home = true
        }
    }

    fun isFixedHomeDefined(): Boolean {
        return getFixedHomeId() != null
    }

    fun getLastGeoLocationId(): String? {
        assertThread()
        return geoLocationInfo.locationId
    }

    private fun assertThread() {
        // Does nothing until protection is enabled; after that it delegates to the worker thread's
        // own assertion.
        if (!isMainThreadProtectionEnabled) return
        getWorkerThread().assertThread()
    }

    /**
     * Without a fixed home the new geo-location becomes home; home is marked as changed
     */
    private val onLastGeoLocationChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            assertThread()
            // addFirstAutoDetectedLocation sets a fixed home, so this branch runs only while no
            // fixed home is defined; later geo changes skip it.
            if (getFixedHomeId() == null) {
                val info = LocationInfoCollection.get(checkNotNull(geoLocationInfo.locationId))
                addFirstAutoDetectedLocation(info)
                if (isStarted) {
                    requestDelta().home = true
                    requestDelta().lastGeoLocation = true
                }
            }
            if (isGeoLocationEnabled() && isStarted) {
                requestDelta().home = true
            }
            // Applies at once, so the geo change is dispatched without waiting for another caller.
            apply()
        }
    }

    fun setGeoLocationEnabled(value: Boolean) {
        assertThread()
        // Before start only the flag changes; start() later calls updateGeoLocationWatching to
        // attach the listeners.
        if (isGeoLocationEnabled == value) {
            return
        }
        isGeoLocationEnabled = value
        if (isStarted) {
            requestDelta().home = true
            updateGeoLocationWatching()
        }
    }

    fun apply(): Boolean {
        assertThread()
        // Returns false when nothing is pending. The delta is cleared before dispatch, so changes
        // that listeners request during dispatch go into a new delta for the next apply().
        val delta = this.delta ?: return false
        this.delta = null
        dispatchOnChange(delta)
        return true
    }

    /**
     * Creates weather request.
     */
    fun createWeatherRequest(locationId: String?, requestId: String?, providerId: String?): WeatherRequest {
        // Validates its arguments: only "current", "forecast" and "nowcasting" are accepted. A
        // given providerId overrides the location's selection. "current" requests also get an
        // empty params map and the city station's id, or null when the city has no station.
        assertThread()
        require(locationId != null) { "locationId is null" }
        // Rejects ids that are empty once LocationId.stripGn has been applied.
        require("" != LocationId.stripGn(locationId)) { "locationId is an empty string" }
        require(requestId != null) { "requestId is null" }
        require(!("current" != requestId && "forecast" != requestId && "nowcasting" != requestId)) { "Unexpected requestId=$requestId" }
        val resolvedId = checkNotNull(resolveId(locationId))
        val resolvedProviderId = providerId ?: findSelectedProviderId(locationId, requestId)
        val request = WeatherRequest(resolvedId, requestId, resolvedProviderId)
        if ("current" == requestId) {
            request.params = HashMap()
            // The city is looked up from the already resolved id, so "#home" has been replaced by
            // its current target.
            val info = LocationInfoCollection.get(checkNotNull(resolveCityIdOrNull(resolvedId)))
            val station = info.getStationInfo()
            request.stationId = station?.id
        }
        return request
    }

    fun setTransientWeatherRadiusMeters(value: Long) {
        // Setting the same value returns early.
        assertThread()
        if (transientWeatherRadiusMeters == value) return
        transientWeatherRadiusMeters = value
    }

    fun setMainThreadProtectionEnabled(value: Boolean) {
        // ipLocationInfo is updated only if it exists at this moment.
        isMainThreadProtectionEnabled = value
        ipLocationInfo?.isMainThreadProtectionEnabled = value
        geoLocationInfo.mainThreadProtectionEnabled = value
        repository.isMainThreadProtectionEnabled = value
    }

    fun start() {
        // isStarted is set first so that addDefaultLocations can reach requestDelta. The check on
        // the next line still returns at once because protection is turned on only afterwards.
        // Order: repository listening, monitor start, first-launch defaults, geo watching, the
        // one-minute timer, then onStart with a null payload.
        isStarted = true
        assertThread()
        setMainThreadProtectionEnabled(true)
        repository.startModelListening()
        geoLocationMonitor.start()
        if (repository.isFirstLaunch) {
            addDefaultLocations()
        }
        updateGeoLocationWatching()
        val timer = DelayTimer(60000L)
        timer.start()
        liveTimer = timer
        onStart.dispatch(null)
    }

    fun isIpLocationDetectTaskPending(): Boolean {
        assertThread()
        // False when no task exists.
        return getIpLocationDetectTask()?.isRunning ?: false
    }

    fun startIpLocationDetectTask(): LocationInfoDownloadTask {
        // Precondition: no IP location is known yet. The request asks the server with "auto", and
        // the finish listener is attached before start().
        assertThread()
        check(ipLocationInfo == null) { "ipLocationInfo is already known" }
        val request = ServerLocationInfoRequest("auto")
        request.clientItem = "IpLocationDetectTask"
        val task = LocationInfoDownloadTask(request)
        task.name = "IpLocationDetectTask"
        task.onFinishSignal.addListener(onIpLocationDetectFinish)
        task.start()
        setIpLocationDetectTask(task)
        return task
    }

    private val onIpLocationDetectFinish: EventListener<Event> = object : EventListener<Event> {
        // A cancelled or failed task returns early without storing any result. On success the
        // listener is removed, the task is cleared, the detected id becomes ipLocationInfo, and
        // the info is marked auto-detected with the village landscape. Everything is then
        // invalidated and dispatched.
        override fun onEvent(event: Event?) {
            assertThread()
            val task = (event as TaskEvent).task as LocationInfoDownloadTask
            if (task.isCancelled) {
                return
            }
            if (task.error != null) {
                logError("ipLocationDetect task error...\n" + task.error)
                return
            }
            task.onFinishSignal.removeListener(this)
            setIpLocationDetectTask(null)
            val info = checkNotNull(task.info)
            val ipInfo = IpLocationInfo()
            ipInfo.locationId = info.serverInfo.id
            ipLocationInfo = ipInfo
            logInfo("ip location detected...\n$info")
            info.setLandscapeId("com.yowindow.village")
            info.setAutoDetected(true)
            info.apply()
            invalidate()
            apply()
        }
    }

    fun resolveCityId(locationId: String): String {
        // Throwing form of resolveCityIdOrNull, for callers that require a city.
        return checkNotNull(resolveCityIdOrNull(locationId))
    }

    /**
     * Holds the favorite flag of one recent id; the no-argument constructor creates a
     * non-favorite.
     */
    class RecentLocation {
        var isFavorite = false

        constructor(isFavorite: Boolean) {
            this.isFavorite = isFavorite
        }

        constructor()
    }

    companion object {
        /**
         * The limit enforced by purgeOldRecents; trailing favorites may keep the list above it.
         */
        const val MAX_RECENT_LOCATIONS_COUNT = 70
        @JvmField
        var TRACE_RECENT_WEATHER_SEARCH = false
        const val LOG_TAG = "LocationManager"

        /**
         * NaN gives null; other values are formatted with five decimals, so 50.09 gives
         * "50.09000".
         */
        @JvmStatic
        fun formatEarthCoordinateOrNull(value: Double): String? {
            if (value.isNaN()) {
                return null
            }
            return formatNumber(value, "%.5f")
        }

        /**
         * Example: 180.0 % 90 is 0.0, so 180 is formatted as "0.00000".
         */
        @JvmStatic
        fun formatLatitudeOrNull(value: Double): String? {
            // The poles are kept as they are. Other values are reduced with % 90, which keeps the
            // sign: 95.0 becomes 5.0 and -95.0 becomes -5.0. NaN yields null.
            return formatEarthCoordinateOrNull(if (value == 90.0 || value == -90.0) value else value % 90)
        }

        /**
         * Negative example: -190.0 gives ((-10 % 360) + 360) % 360 - 180 = 350 - 180 = 170.0.
         */
        @JvmStatic
        fun formatLongitudeOrNull(value: Double): String? {
            // Values in -180..180 are kept; others are wrapped into that range: 190.0 becomes -170.0.
            return formatEarthCoordinateOrNull(if (value >= -180.0 && value <= 180.0) value else ((value + 180) % 360 + 360) % 360 - 180)
        }
    }
}
