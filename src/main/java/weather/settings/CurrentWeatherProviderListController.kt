/*
 * Builds the list of current-weather providers for one location and fills each row with that
 * provider's current temperature and icon. The public constructor runs initialize, which makes one
 * ProviderItem2 per entry, with the default entry first, and checks the selected one.
 * loadWeatherAsync then starts one WeatherLoadTask per provider, run in parallel inside a
 * CompositeTask. Each finished task passes through handleTaskEvent to updateItemWithWeather, which
 * stores a WeatherItem and dispatches changeEvent for the affected row. selectProvider uses the
 * same signal for check changes. loadTask blocks a second load until the composite finishes.
 */
package weather.settings

import app.core2.Config
import app.core2.logDebug
import app.core2.writeLog
import i18n.Strings
import app.time.DateTimeUtil
import astro.riseset.SolarTracker
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.toListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.icon.WeatherIcon

class CurrentWeatherProviderListController private constructor(
    private val location: LocationInfo) {
    var items: List<ProviderItem2> = emptyList()
        private set
    @JvmField
    var changeEvent = EventSignal<ProviderItem2>()
    /**
     * Non-null while a load runs; providersFinishListener clears it.
     */
    private var loadTask: CompositeTask? = null
    private val iconPicker = WeatherIconPicker()
    /**
     * Computed once in initialize, so icons keep the day or night look of that moment.
     */
    private var isNight = false
    /**
     * Latest weather per provider id. The resolved default provider's weather is also stored under
     * the default key.
     */
    private var itemsById: MutableMap<String, WeatherItem> = LinkedHashMap()
    private val sunCalculator by lazy { SolarTracker() }
    private var providerIds: List<String> = emptyList()
    private var providerEntries: List<ProviderEntry> = emptyList()

    private val providersFinishListener = { _: Event ->
        writeLog("CurrentWeatherProviderListController", "onProvidersWeatherTaskFinish")
        val task = loadTask
        if (task != null) {
            // Dropping the composite's listeners and its reference lets loadWeatherAsync start
            // again.
            task.onFinishSignal.clear2()
            loadTask = null
        }
    }.toListener()

    private val itemTaskFinishListener = { event: Event ->
        handleTaskEvent(checkNotNull(event as TaskEvent?))
    }.toListener()

    /**
     * Items are built before defaultProviderId is resolved; that id is read only when weather
     * results arrive.
     */
    constructor(locationInfo: LocationInfo, selectedProviderId: String) : this(locationInfo) {
        initialize(selectedProviderId)
        val cityId = locationManager.resolveCityIdOrNull(locationInfo.id)
        defaultProviderId = locationManager.resolveDefaultProviderId(cityId, "current")
        writeLog("CurrentWeatherProviderListController",
            "init: default=" + defaultProviderId + ", selected=" + selectedProviderId)
    }

    var selectedProviderId: String = "default"
        private set
    private val locationManager: LocationManager
        get() = YoModel.locationManager

    private var defaultProviderId: String? = null

    private fun checkSingleSelection() {
        // Allows at most one checked row, and is enforced only while crash reporting is on.
        check(!Config.crashReportingEnabled || items.filter { it.checked }.size < 2)
    }

    private fun handleTaskEvent(event: TaskEvent) {
        val task = event.task as WeatherLoadTask
        // Each task reports once, so its listener is detached here. A failed task gives a null
        // record, which produces a row with no temperature and the unsupported icon.
        task.onFinishSignal.removeListener(itemTaskFinishListener)
        val request = task.request
        val cache = WeatherManager.getCache()
        val record: WeatherCacheRecord? = if (task.isSuccess) cache.getRecord(request, false) else null
        updateItemWithWeather(request.providerId, record)
    }

    private fun updateItemWithWeather(providerId:String?, record: WeatherCacheRecord?) {
        // A null provider id means the default row. An id missing from providerIds also falls back
        // to index 0, the default entry.
        val providerIdSafe = providerId ?: "default"

        val indexOf = providerIds.indexOf(providerIdSafe)
        val index = if (indexOf == -1) 0 else indexOf
        val providerEntry = providerEntries[index]

        val w = WeatherItem()
        w.temperature = null
        w.icon = WeatherIcon.UNSUPPORTED

        if (record != null && record.isWeatherLoaded) {
            val currentWeatherRecord = record as CurrentWeatherRecord
            val weather = currentWeatherRecord.weather
            w.temperature = WeatherUtil.formatTemperature(weather, false, false)

            w.icon = iconPicker.pickForDayTime(weather, isNight)
            // For the default row, the description becomes the name of the provider the location's
            // server info assigns to current weather, when the location is known.
            if (providerIdSafe == "default") {
                val locationModel = LocationInfoCollection.getOrNull(currentWeatherRecord.locationId)
                if (locationModel != null) {
                    val serverInfo = locationModel.serverInfo
                    val id = serverInfo.getProviderId("current")
                    if (id != null) {
                        providerEntry.description = WeatherManager.getProviderName("current", serverInfo.getProviderId("current"))
                    }
                }
            }
        }
        itemsById[providerEntry.id] = w
        // Compares the raw id rather than providerIdSafe.
        if (defaultProviderId == providerId) {
            itemsById["default"] = w
        }
        logDebug("CurrentWeatherProviderListController", "updateItemWithWeather: $providerIdSafe, w=$w")
        // Only an item with a matching id gets the description, the weather and a change event.
        val item = items.firstOrNull{it.id == providerIdSafe}
        if (item != null) {
            item.description = providerEntry.description
            item.setWeather(w)
            changeEvent.dispatch(item)
        }
    }

    fun initialize(selectedProviderId: String) {
        isNight = isNightAt(DateTimeUtil.now(), location)
        providerIds = getProviderIds()
        providerEntries = getProviderEntries()
        itemsById = HashMap()
        val result: MutableList<ProviderItem2> = ArrayList()
        val number = providerEntries.size
        for (i in 0 until number) {
            val providerEntry = providerEntries[i]
            val item = ProviderItem2(providerEntry.id, providerEntry.name, providerEntry.description?.toString())
            result.add(item)
            if (itemsById.containsKey(providerEntry.id)) {
                item.setWeather(itemsById[providerEntry.id])
            }
        }
        this.items = result
        // Runs after items is assigned so it can find and check the matching row, dispatching
        // changeEvent for it.
        selectProvider(selectedProviderId)
        writeLog("CurrentWeatherProviderListController", "init: items count=${result.size}")
    }

    // Night when the sun is below the horizon
    fun isNightAt(time: Long, locationInfo: LocationInfo): Boolean {
        sunCalculator.setTime(time)
        // Example: an elevation of -0.5 counts as night, while exactly 0 counts as day.
        return sunCalculator.horizontalPosition(locationInfo.earthPosition).elevation < 0.0
    }

    fun loadWeatherAsync() {
        writeLog("CurrentWeatherProviderListController", "loadWeatherAsync")
        // Throws if an earlier load is still running.
        check(loadTask == null)
        val task = CompositeTask()
        loadTask = task
        for (selectedProviderId in providerIds) {
            // Throws if the location id cannot be resolved.
            val locationId = checkNotNull(locationManager.resolveId(location.id))
            var providerId: String? = selectedProviderId
            // The default id and the empty id are both requested with a null provider id.
            if (selectedProviderId == "default" || providerId == "") {
                providerId = null
            }
            val request = WeatherRequest(locationId, "current", providerId)
            val cache = WeatherManager.getCache()
            val cacheRecord = cache.getRecord(request, false)
            // A cached record that passes isUpdated(-1) fills the row at once, before the network
            // task reports.
            if (cacheRecord != null && cacheRecord.isUpdated(-1)) {
                updateItemWithWeather(request.providerId, cacheRecord)
            }
            request.manual = true
            request.clientItem = "currentProviders"
            val weatherTask = WeatherLoadTask(request)
            weatherTask.onFinishSignal.addListener(itemTaskFinishListener)
            logDebug("CurrentWeatherProviderListController",
                "loadWeatherAsync: provider=${this.selectedProviderId}")
            // Each child reports through itemTaskFinishListener, and the composite through
            // providersFinishListener once all children are done.
            task.add(weatherTask, true, "parallel")
        }
        task.onFinishSignal.addListener(providersFinishListener)
        task.start()
    }

    fun clearChangeListeners() {
        changeEvent.clear2()
    }

    fun selectProvider(selectedProviderId: String) {
        this.selectedProviderId = selectedProviderId
        val item = items.firstOrNull{it.id == selectedProviderId}
       // Selecting the row that is already checked changes nothing and dispatches no event.
       if(item != null && item.checked) {
           checkSingleSelection()
           return
       }
        // The old row is unchecked before the new one is checked. With an unknown id, every row
        // ends up unchecked.
        val currentChecked = items.firstOrNull{it.checked}

        if(currentChecked != null) {
            currentChecked.checked = false
            changeEvent.dispatch(currentChecked)
        }

        val selectedChecked = items.firstOrNull { it.id == selectedProviderId }

        if(selectedChecked != null) {
            selectedChecked.checked = true
            changeEvent.dispatch(selectedChecked)
        }

        checkSingleSelection()
    }

    companion object {
        @JvmStatic
        fun getProviderEntries(): List<ProviderEntry> {
            val ids = getProviderIds()
            val result = ArrayList<ProviderEntry>(ids.size)
            val n = ids.size
            for (i in 0 until n) {
                val id = ids[i]
                var name = WeatherManager.getProviderName(id)
                // A provider without a known name gets an empty name.
                if (name == null) name = ""
                val v = ProviderEntry()
                if (id == "foreca-nowcasting") {
                    v.description = "By Foreca"
                }
                v.id = id
                v.name = name
                // The first id is always default, so its name becomes the localized Default label.
                if (i == 0) {
                    v.name = Strings.get("Default")
                }
                result.add(v)
            }
            return result
        }

        /**
         * Default comes first, then WeatherManager.CURRENT_PROVIDERS in order. The index-0
         * fallback in updateItemWithWeather depends on this order.
         */
        fun getProviderIds(): List<String> {
            val providerIds: MutableList<String> = ArrayList()
            providerIds.add("default")
            providerIds.addAll(listOf(*WeatherManager.CURRENT_PROVIDERS))
            return providerIds
        }
    }
}
