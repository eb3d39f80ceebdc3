/*
 * Builds the list of weather stations around one location and fetches current weather for each
 * station only when asked. loadStations either shows just the location's own station (when
 * coordinates are missing) or downloads a JSON station list. The list's listener drops duplicate
 * ids and puts the location's station first. requestWeatherIfNeeded leads through loadWeather,
 * onWeatherDownloaded and onWeatherLoaded, which store temperature, icon and data age on the item.
 * Progress is reported through state and onLoadFinished, per-item changes through onItemChanged,
 * and the selectedStationId setter keeps exactly the matching item checked.
 */
package weather.settings

import app.state3.RequestStatus
import app.util2.PropertyBag
import app.core2.CrashReporter
import app.core2.logDebug
import app.core2.writeLog
import app.time.DateTimeUtil
import app.time.TimeText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * The arguments bag must hold "extraLocationId", because locationId fails with checkNotNull
 * without it. Latitude, longitude and the night flag are optional.
 */
class StationListController(arguments: PropertyBag) {
    private val extras = arguments
    val items = mutableListOf<StationItem>()
    var state = RequestStatus.DEFAULT
    private val weather = MomentWeather()
    private val iconPicker = WeatherIconPicker()
    /**
     * Keyed by station id, or "" for items without one. An entry lives from the start of a weather
     * download until its result is handled, and it blocks a second download for the same station.
     */
    private val pendingWeather: MutableMap<String, WeatherDownloadTask> = HashMap()
    /**
     * Cache of finished results, including failed ones. Once an id is here, requestWeatherIfNeeded
     * never fetches it again.
     */
    private var weatherByStation = mutableMapOf<String, WeatherItem>()
    private var loadTask: JsonDownloadTask? = null
    private var loading = false
    private var selectionChanged = false
    /**
     * When true, requestWeatherIfNeeded lets a request through only while both maps are empty, so
     * at most one station ever gets weather.
     */
    private var singleRequestMode = false
    var onItemChanged: ((StationItem) -> Unit)? = null
    var onLoadFinished: (() -> Unit)? = null

    /**
     * selectionChanged is never reset, so after the first real change every later assignment, even
     * of the same value, reruns the uncheck/check pass. For example, going from "" to "A" unchecks
     * all checked items and then checks item "A", notifying each one.
     */
    var selectedStationId = ""
        set(value) {
            if (value != field) {
                selectionChanged = true
            }
            if (selectionChanged) {
                items.filter { it.checked }.forEach {
                    it.checked = false
                    onItemChanged?.invoke(it)
                }
                items.find { it.id == value }?.let {
                    it.checked = true
                    onItemChanged?.invoke(it)
                }
            }
            field = value
        }

    init {
        // The initial selection is the location's own station. At this point items is still empty,
        // so nothing is notified.
        selectedStationId = locationInfo.stationInfo?.id ?: ""
        writeLog("StationListController", "init: selectedStationId=$selectedStationId")
    }

    /**
     * A missing coordinate gives NaN, and loadStations treats that as "no position", skipping the
     * download.
     */
    private val latitude: Double
        get() = extras.getDoubleOr("extraLatitudeId", Double.NaN)

    private val longitude: Double
        get() = extras.getDoubleOr("extraLongitudeId", Double.NaN)

    private val locationId: String
        get() = checkNotNull(extras.getString("extraLocationId"))

    private val locationInfo: LocationInfo
        get() = LocationInfoCollection.get(locationId)

    private val isNight: Boolean
        get() = extras.getBooleanOr("extraIsNight", false)

    fun loadStations() {
        writeLog("StationListController", "loadStationsAsync")
        // Cancelling and clearing first means a reload never mixes results with an earlier
        // request.
        loadTask?.cancel()
        items.clear()

        if (latitude.isNaN() || longitude.isNaN()) {
            writeLog("StationListController", "loadStationsAsync: invalid lat and lan")
            addCurrentStation(items)
            state = RequestStatus.SUCCESS
            onLoadFinished?.invoke()
            return
        }

        startLoadTask()
    }

    private fun startLoadTask() {
        val url = StationsMapViewModel.buildStationListUrl(latitude, longitude)
        val task = JsonDownloadTask(url)
        task.manual = true
        task.onFinishSignal.add(stationsLoadListener)
        state = RequestStatus.PROGRESS
        // The callback fires with PROGRESS before the task starts, so listeners can show a loading
        // state.
        onLoadFinished?.invoke()
        task.start()
        loadTask = task
    }

    private val stationsLoadListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            writeLog("StationListController", "onStationsLoadFinish")
            val event = e as TaskEvent
            val task = checkNotNull(loadTask)
            val error = task.error
            // This branch reports SUCCESS and leaves items as they were.
            if (loading) {
                fillTestStations()
                return
            }
            items.clear()
            if (error != null) {
                writeLog("StationListController", ("onLoadFinish(), error..." + error.errorMessage).trimIndent())
                // On error the list still falls back to the location's own station, and state is
                // ERROR.
                event.mark()
                addCurrentStation(items)
                state = RequestStatus.ERROR
                onLoadFinished?.invoke()
                return
            }
            loadTask?.onFinishSignal?.removeListener(this)
            loadTask = null
            // A cancelled download leaves items empty and fires no callback.
            if (task.isCancelled) return
            val json = checkNotNull(task.json)
            val knownIds = HashSet<String>()
            // A single station may come as an object instead of an array
            val element = JsonHelper.getByPath(json.jsonObject, "station")
            // {"station": {...}} becomes a one-element array. A missing "station" key gives the
            // ERROR fallback with only the current station.
            val list = when (element) {
                is JsonArray -> element
                null -> null
                else -> JsonArray(listOf(element.jsonObject))
            } ?: run {
                addCurrentStation(items)
                state = RequestStatus.ERROR
                onLoadFinished?.invoke()
                return
            }
            val addItems = mutableListOf<StationItem>()
            // The location's station goes in first, so it heads the final list.
            addCurrentStation(addItems)
            // This is only found when the selection still equals the location's own station id.
            val currentStation = addItems.find { it.id == selectedStationId }
            val currentInfo = currentStation?.station

            var stationIndex = 0
            val n = list.size
            while (stationIndex < n) {
                val o = list[stationIndex] as JsonObject
                // A missing id counts as "", so only the first station without an id is kept. The
                // index is advanced before the duplicate check so that continue cannot loop
                // forever.
                val id = JsonHelper.getStringOrNull(o, "id") ?: ""
                stationIndex++
                if (knownIds.contains(id)) continue
                knownIds += id
                val item = StationsMapViewModel.parseStation(o)
                val station = StationInfo.fromJson(o)
                if (station != null) {
                    // A downloaded copy of the current station replaces that item's station data
                    // instead of adding a second row. Stations that StationInfo.fromJson rejects
                    // are dropped.
                    if (currentInfo != null && currentStation != null && currentInfo.id == station.id) {
                        currentStation.station = station
                    } else {
                        item.station = station
                        addItems.add(item)
                    }
                }
            }

            items.addAll(addItems)
            writeLog("StationListController", "onStationsLoadFinish: stations ${addItems.count()}")
            state = RequestStatus.SUCCESS
            onLoadFinished?.invoke()
        }
    }

    private fun fillTestStations() {
        val list = ArrayList<StationItem>()
        for (i in 1..10) {
            val station = checkNotNull(StationInfo.fromJson(JsonObject(emptyMap())))
            val id = "id-$i"
            val name = "name-$i"
            val providerId = "provider-$i"
            val item = StationItem(id, name, providerId, station)
            item.summary = "summary-$i"
            list.add(item)
        }
        state = RequestStatus.SUCCESS
        onLoadFinished?.invoke()
    }

    private fun addCurrentStation(list: MutableList<StationItem>) {
        val station = locationInfo.stationInfo
        // Without a station on the location, nothing is added, and the list may end up empty.
        if (station == null) return
        val providerId = locationInfo.getProviderId("current") ?: "metar"
        val name = station.name
        // The simple id is shown only when it differs from the name. With name "X" and simpleId
        // "X", the summary is "".
        val summary = if (station.simpleId == name) "" else station.simpleId ?: ""
        val item = StationItem(checkNotNull(station.id), name ?: "", providerId, station)
        item.summary = summary
        item.checked = true
        // The item counts as selected only when the station is not a PWS.
        item.selected = !station.isPws
        item.distance = station.distanceKm
        list.add(item)
    }

    /**
     * Starts a weather download for the item unless one is already pending for its station.
     */
    private fun loadWeather(item: StationItem) {
        logDebug("StationListController", "loadWeather: item=$item")
        // A null id becomes "". That same key is stored in pendingWeather and looked up again in
        // onWeatherDownloaded.
        val id = item.id ?: ""
        if (pendingWeather.containsKey(id)) {
            return
        }

        val providerId = item.providerId
        val request = WeatherRequest(locationId, "current", providerId)
        request.clientItem = "stationsList"
        request.manual = true
        // Without an id, the request carries no stationId, and its result is later found under "".
        if (id != null && id.isNotEmpty()) {
            request.stationId = id
        }
        val task = WeatherDownloadTask(request)
        task.onFinishSignal.once(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                onWeatherDownloaded(task, item)
            }
        })
        // The entry is stored before start, so a finish that arrives during start still finds it.
        pendingWeather[id] = task
        task.start()
    }

    private fun onWeatherDownloaded(task: WeatherDownloadTask, item: StationItem) {
        val request = task.request
        val stationId = request.stationId ?: ""
        // A result whose entry is gone is ignored. This also covers an emptied list, because
        // items[0] in onWeatherLoaded needs at least one item.
        if (!pendingWeather.containsKey(stationId)) return

        pendingWeather.remove(stationId)
        if (items.size == 0) return

        val isSuccess = task.isSuccess
        if (!isSuccess) {
            // A failed download still stores a placeholder result, so the item stops asking for
            // weather.
            onWeatherLoaded(request.providerId, stationId, null)
            onItemChanged?.invoke(item)
            return
        }

        val json = checkNotNull(task.json)
        val weatherJson = JsonHelper.getObject(json.jsonObject, "weather")
        onWeatherLoaded(request.providerId, stationId, weatherJson)
        onItemChanged?.invoke(item)
    }

    private fun onWeatherLoaded(providerId: String?, stationId: String?, weatherJson: JsonObject?) {
        // By default the first item is the target. The item is looked up by station id only when
        // the request has a provider id.
        var i = items[0]
        if (!providerId.isNullOrEmpty()) {
            val item = items.find { it.station?.id == stationId }
            if (item != null) {
                i = item
            }
        }

        val weatherResult = WeatherItem()
        weatherResult.temperature = null
        weatherResult.icon = WeatherIcon.UNSUPPORTED
        if (weatherJson != null) {
            // The shared weather object is overwritten on every call and read right away.
            weather.readJson(weatherJson)
            weatherResult.temperature = WeatherUtil.formatTemperature(weather, false, false)
            weatherResult.icon = iconPicker.pickForDayTime(weather, isNight)
            val updateTime = weather.updateTime.value
            if (updateTime == 0L) {
                CrashReporter.logException(IllegalStateException("StationsListActivity, updateTime is null"))
            } else {
                // updateTime 90 minutes ago gives offset 5,400,000 ms and delta 5,400 s. The
                // description becomes "time ago", and favorite is true because the offset is above
                // 3,600,000 ms.
                val offset = DateTimeUtil.now() - updateTime
                val delta = offset / 1000
                i.description = TimeText.formatTimeAgo(delta.toFloat())
                i.favorite = offset > 60 * 60 * 1000L
            }
        }
        i.weather = weatherResult
        // The cache key is the target item's id, which is what requestWeatherIfNeeded checks.
        weatherByStation[i.id] = weatherResult
        logDebug("StationListController", "onWeatherLoaded: $i, success=${weatherJson != null}")
    }

    /**
     * Requests weather for the item if it is neither loaded nor pending.
     */
    fun requestWeatherIfNeeded(item: StationItem) {
        if (weatherByStation.containsKey(item.id)) return
        if (pendingWeather.containsKey(item.id)) return

        if (singleRequestMode && (weatherByStation.isNotEmpty() || pendingWeather.isNotEmpty()))
            return

        loadWeather(item)
    }

    /**
     * Downloads already running keep going, but their callback calls become no-ops.
     */
    fun clearCallbacks() {
        onLoadFinished = null
        onItemChanged = null
    }

    companion object
}
