/*
 * Backs a map screen that lists weather stations near a coordinate, lets the user select one,
 * shows that station's current weather and hands off navigation when a station is chosen. setArgs
 * must run first, because the station request, the weather request and the night check all read
 * the coordinates and location id from the stored bag. Station and weather downloads run as manual
 * tasks whose finish listeners post loading, success or error resources into two live data
 * holders. Selection is kept only as an id, resolved against the latest station list. Screen
 * reactions go out through nullable callbacks, which onCleared drops together with any running
 * tasks.
 */
package weather.settings

import app.core2.logDebug
import app.core2.logError
import app.core2.logInfo
import app.geo.GeoPoint
import i18n.Strings
import app.state3.Resource
import androidx.lifecycle.ViewModel
import app.time.DateTimeUtil
import app.util2.PropertyBag
import astro.riseset.SolarTracker
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.LiveData
import rs.lib.mp.event.toListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.icon.WeatherIcon

class StationsMapViewModel : ViewModel() {

    var onLocationChanged: ((GeoPoint) -> Unit)? = null
    var onStationChanged: ((StationItem, Boolean) -> Unit)? = null
    var onLocationLimitedChanged: ((Boolean) -> Unit)? = null
    /**
     * Only the id is kept; getSelectedItem looks it up in the current station list, so a reloaded
     * list without that id yields no selection.
     */
    private var selectedStationId: String? = null
    var onLicenseRequired: (() -> Unit)? = null
    var onNavigateToRequested: ((PropertyBag) -> Unit)? = null

    private val weatherLiveData = LiveData<Resource<WeatherItem>>(null)
    private val stationsLiveData = LiveData<Resource<List<StationItem>>>(null)
    private lateinit var args: PropertyBag
    /**
     * Licence state recorded by the last checkLicenseChange call that took the else branch; it is
     * compared with the current state to detect a change.
     */
    private var wasUnlimited = false
    /**
     * Set when an Aeris station is clicked without an unlimited licence, so that station can be
     * opened once the licence becomes unlimited; every checkLicenseChange call clears it.
     */
    private var pendingAerisProviderId: String? = null

    /**
     * onLicenseUpdate runs while the pending id is still set, because it looks the station up by
     * that id; the id is cleared only afterwards. A change is acted on only when a station was
     * pending and the unlimited state differs from the recorded one.
     */
    fun checkLicenseChange() {
        val voidBack = getLicenseManager().isUnlimited
        if ((pendingAerisProviderId != null) && (voidBack != wasUnlimited)) {
            onLicenseUpdate(voidBack)
        } else {
            wasUnlimited = getLicenseManager().isUnlimited
        }
        pendingAerisProviderId = null
    }

    /**
     * Aeris stations need an unlimited licence; without one, the id is remembered and the prompt
     * callback fires instead of navigation.
     */
    fun onStationItemClick(item: StationItem) {
        if (item.isAeris && !getLicenseManager().isUnlimited) {
            pendingAerisProviderId = item.id
            onLicenseRequired?.invoke()
            return
        }
        onNavigateToRequested?.invoke(createArgs(item.id))
    }

    private var stationsTask: JsonDownloadTask? = null
    private var weatherTask: WeatherDownloadTask? = null
    /**
     * Checked by station id in requestWeather before any download starts.
     */
    private val weatherCache = HashMap<String, WeatherItem>()

    private val distanceCalculator = SolarTracker()
    private val weatherFinishSignal = toListener { evt: Event ->
        val task = (evt as TaskEvent).task as WeatherDownloadTask
        handleLoadTaskFinish(task)
    }
    private val moment = MomentWeather()
    private val iconPicker = WeatherIconPicker()

    private fun handleLoadTaskFinish(task: WeatherDownloadTask) {
        logDebug("StationsMapViewModel", "handleLoadTaskFinish: ${task.request.stationId}")
        // A null field means the load was cancelled or already handled, so a late finish is
        // dropped.
        if (weatherTask == null) return
        weatherTask = null
        if (!task.isSuccess) {
            weatherLiveData.value = Resource.error(null)
            return
        }
        // The task reported success, so a missing body throws instead of being posted as an error.
        val json = task.json ?: error("Required value was null.")
        // A missing "weather" object still yields a success item, with no temperature and the
        // UNSUPPORTED icon from createWeatherItem.
        val weatherJson = JsonHelper.getObject(json.jsonObject, "weather")
        weatherLiveData.value = Resource.success(createWeatherItem(weatherJson))
    }

    private fun parseStationsResponse() {
        // Runs from the finish listener, so the task field must be set before the task can finish;
        // it is assigned before start().
        val localTask = stationsTask ?: return
        if (!localTask.isSuccess) {
            stationsLiveData.value = Resource.error(Strings.get("Error"))
            return
        }
        val json = localTask.json ?: error("Required value was null.")
        val uniqueIdSet = HashSet<String>()
        val stationRoot = JsonHelper.getByPath(json.jsonObject, "station")
        // A single station may come as an object instead of an array
        val stations = when (stationRoot) {
            is JsonArray -> stationRoot
            is JsonElement -> JsonArray(listOf(stationRoot.jsonObject))
            else -> null
        } ?: run {
            // Reached only when the path yields null; a primitive under "station" throws in
            // jsonObject instead of landing here.
            stationsLiveData.value = Resource.error(Strings.get("Error"))
            return
        }
        val items = ArrayList<StationItem>()
        for (i in 0 until stations.size) {
            val stationJson = stations[i] as JsonObject
            val id = JsonHelper.getStringOrNull(stationJson, "id") ?: ""
            // The first station with a given id is kept. A missing id counts as the empty string,
            // so only the first station without an id is kept; for ids A, A, B the list gets A and
            // B.
            if (uniqueIdSet.contains(id)) {
                // skip duplicate stations
                continue
            }
            // The id is recorded before StationInfo.fromJson runs, so if the first copy fails to
            // parse, later copies with the same id are still skipped.
            uniqueIdSet.add(id)
            val item = parseStation(stationJson)
            val station = StationInfo.fromJson(stationJson)
            // Stations that StationInfo.fromJson rejects are left out of the list.
            if (station == null) continue
            item.station = station
            items.add(item)
        }
        stationsLiveData.value = Resource.success(items)
        // Cleared only on success; after an error the finished task stays in the field.
        stationsTask = null
    }

    /**
     * Each call replaces stationsTask; the identity check in the listener makes any earlier task
     * that finishes later skip parsing.
     */
    fun requestStationList() {
        val url = buildStationListUrl(getExtraLat(), getExtraLong())
        val downloadTask = JsonDownloadTask(url)
        downloadTask.manual = true
        downloadTask.onFinishSignal.add(toListener {
            if (stationsTask === downloadTask) {
                parseStationsResponse()
            }
        })
        // Observers see loading before any result this task can post.
        stationsLiveData.value = Resource.loading()
        stationsTask = downloadTask
        downloadTask.start()
    }

    /**
     * Does nothing without a selection, and posts a cached item at once. If a load is already
     * running, even for another station, only loading is posted and no second task starts.
     */
    fun requestWeather() {
        val item = getSelectedItem() ?: return
        val stationId = item.id
        val cached = weatherCache[stationId]
        if (cached != null) {
            weatherLiveData.value = Resource.success(cached)
            return
        }
        if (weatherTask != null) {
            weatherLiveData.value = Resource.loading()
            return
        }
        loadWeather(item)
    }

    private fun loadWeather(item: StationItem) {
        logInfo("StationsMapViewModel, loadWeather: item=$item")
        val stationId = item.id
        val providerId = item.providerId
        // The request targets the screen's location with the "current" kind and the station's
        // provider, and stationId ties it to the clicked station.
        val weatherRequest = WeatherRequest(getLocationId(), "current", providerId)
        weatherRequest.clientItem = "stationsList"
        weatherRequest.manual = true
        weatherRequest.stationId = stationId
        val task = WeatherDownloadTask(weatherRequest)
        // All weather tasks share one listener; handleLoadTaskFinish tells a live load from a
        // cancelled one only by weatherTask being non-null.
        task.onFinishSignal.add(weatherFinishSignal)
        weatherTask = task
        task.start()
    }

    fun cancelWeatherDownload() {
        val task = weatherTask
        if (task != null) {
            // Listeners are removed before cancel so that any finish signal from cancelling never
            // reaches handleLoadTaskFinish.
            task.onFinishSignal.clear()
            task.cancel()
            weatherTask = null
        }
    }

    /**
     * Cancels both downloads with their listeners removed and drops every callback, so this model
     * no longer references whatever set them.
     */
    override fun onCleared() {
        cancelWeatherDownload()
        stationsTask?.let { task ->
            task.onFinishSignal.clear()
            task.cancel()
        }
        stationsTask = null
        onLocationChanged = null
        onLocationLimitedChanged = null
        onStationChanged = null
        onLicenseRequired = null
        onNavigateToRequested = null
    }

    fun resetSelection() {
        clearSelection()
    }

    /**
     * Returns whether a selection was cleared, so the caller can tell whether the dismissal was
     * handled here.
     */
    fun dismissSelection(): Boolean {
        if (getSelectedItem() != null) {
            clearSelection()
            return true
        }
        return false
    }

    fun setArgs(sceneEntry: PropertyBag) {
        args = sceneEntry
    }

    /**
     * Returns quietly when no list is loaded, but throws when the list lacks the id. The previous
     * station is reported deselected before the new one is reported selected, so clicking the
     * selected station again sends false and then true for it.
     */
    fun onStationClick(stationId: String) {
        logDebug("StationsMapViewModel", "onStationClick: $stationId")
        val currentList = stationsLiveData.value?.data ?: return
        val newItem = currentList.firstOrNull { item -> item.id == stationId } ?: error("Required value was null.")

        val oldId = selectedStationId
        if (oldId != null) {
            val oldItem = currentList.firstOrNull { item -> item.id == oldId }
            if (oldItem != null) {
                onStationChanged?.invoke(oldItem, false)
            }
        }
        selectedStationId = stationId
        onStationChanged?.invoke(newItem, true)
        onLocationLimitedChanged?.invoke(true)
    }

    fun getStationsLiveData(): LiveData<Resource<List<StationItem>>> = stationsLiveData
    fun getWeatherLiveData(): LiveData<Resource<WeatherItem>> = weatherLiveData
    fun getSelectedItem(): StationItem? {
        val id = selectedStationId ?: return null
        return stationsLiveData.value?.data?.firstOrNull {item -> item.id == id }
    }

    /**
     * Uses the present time at the screen's location, not the weather's update time.
     */
    fun isNight(): Boolean {
        val info = getLocationInfo()
        return isNightAt(DateTimeUtil.now(), info)
    }


    /**
     * True if the solar elevation is below zero.
     */
    fun isNightAt(whenMs: Long, locationInfo: LocationInfo): Boolean {
        distanceCalculator.setTime(whenMs)
        return distanceCalculator.horizontalPosition(locationInfo.earthPosition).elevation < 0
    }

    /**
     * getLocationId throws when the bag lacks "location_id"; all of these helpers need setArgs to
     * have run.
     */
    private fun getLocationInfo(): LocationInfo = LocationInfoCollection.get(getLocationId())
    private fun getExtraLat() = args.getDouble("extra_lat")
    private fun getExtraLong() = args.getDouble("extra_long")
    private fun getLocationId() = args.getString("location_id") ?: error("Required value was null.")
    private fun getLicenseManager() = YoModel.licenseManager
    /**
     * Only a switch to unlimited acts, and only if the pending station is still in the loaded
     * list; losing the licence does nothing here.
     */
    private fun onLicenseUpdate(unlimited: Boolean) {
        logDebug("StationsMapViewModel", "onLicenseUpdated: nowUnlimited=$unlimited")
        if (!unlimited) {
            return
        }
        val currentList = stationsLiveData.value?.data ?: return
        val selectedItem = currentList.firstOrNull { item -> item.id == pendingAerisProviderId }
        if (selectedItem != null) {
            onNavigateToRequested?.invoke(createArgs(selectedItem.id))
        }
    }

    /**
     * The deselection and location-limited false are reported only while the id still resolves in
     * the current list; otherwise the id stays set.
     */
    private fun clearSelection() {
        val selectedItem = getSelectedItem()
        if (selectedItem != null) {
            onStationChanged?.invoke(selectedItem, false)
            onLocationLimitedChanged?.invoke(false)
            selectedStationId = null
        }
    }

    /**
     * The defaults stand for a missing weather object. The shared moment is overwritten on every
     * call, so it holds the last weather parsed, and the icon's day or night form follows isNight
     * at the present time.
     */
    private fun createWeatherItem(weatherJson: JsonObject?): WeatherItem {
        val result = WeatherItem()
        result.temperature = null
        result.icon = WeatherIcon.UNSUPPORTED
        if (weatherJson != null) {
            val moment = this.moment
            moment.readJson(weatherJson)
            val itemTemperature = WeatherUtil.formatTemperature(this.moment, false)
            result.temperature = itemTemperature
            val isNight = this.isNight()
            val momentIcon = iconPicker.pickForDayTime(this.moment, isNight)
            result.icon = momentIcon
            // A zero update time is only logged, and the item is still returned.
            if (this.moment.updateTime.value == 0L) {
                logError("StationsListActivity, updateTime is null")
            }
        }
        return result
    }

    private fun createArgs(stationId: String): PropertyBag {
        val result = PropertyBag()
        result.putString("station_id", stationId)
        return result
    }

    companion object {
        /**
         * Builds the bag that setArgs expects, with the keys the private getters read.
         */
        fun createArgs(latitude: Double, longitude: Double, locationId: String): PropertyBag {
            val result = PropertyBag()
            result.putDouble("extra_lat", latitude)
            result.putDouble("extra_long", longitude)
            result.putString("location_id", locationId)
            return result
        }

        /**
         * Missing text fields become empty strings, and a missing provider becomes "metar". Types
         * "pws" and "madis" come out with selected false; every other type gets true. The summary
         * carries the simplified id only when it differs from the simplified name.
         */
        fun parseStation(node: JsonObject): StationItem {
            val id = JsonHelper.getStringOrNull(node, "id") ?: ""
            val name = JsonHelper.getStringOrNull(node, "name") ?: ""
            val type = JsonHelper.getStringOrNull(node, "type") ?: ""
            val distance = JsonHelper.getFloat(node, "distance")
            val provider = JsonHelper.getStringOrNull(node, "provider")
            val disabled = (type == "pws") || (type == "madis")
            val latitude = JsonHelper.getDouble(node, "latitude")
            val longitude = JsonHelper.getDouble(node, "longitude")

            val simplifiedName = StationInfo.simplifyName(name)
            val result = StationItem(id, simplifiedName, provider ?: "metar", null)
            val simplifiedId = StationInfo.simplifyId(id)
            if (simplifiedName != simplifiedId) {
                result.summary = simplifiedId
            }
            result.selected = !disabled
            result.distance = distance
            result.latitude = latitude
            result.longitude = longitude
            return result
        }

        /**
         * Appends the coordinates formatted by LocationManager.formatEarthCoordinateOrNull, fixed
         * query terms, the client id, and then every YoServer.params entry; an entry with a null
         * value adds only its key.
         */
        fun buildStationListUrl(latitude: Double, longitude: Double): String {
            val server = YoServer
            val sb = StringBuilder(server.serverScriptUrl)
            sb.append("?request=station_list")
            sb.append("&lat=").append(LocationManager.formatEarthCoordinateOrNull(latitude))
            sb.append("&lon=").append(LocationManager.formatEarthCoordinateOrNull(longitude))
            sb.append("&output=json&format=2")
            sb.append("&cid=").append(server.clientId)
            for (key in YoServer.params.keys) {
                val value = YoServer.params[key]
                if (value != null) {
                    sb.append("&").append(key).append("=").append(value)
                } else {
                    sb.append("&").append(key)
                }
            }
            return sb.toString()
        }
    }

}
