/*
 * Drives the screen for choosing the current-weather source, either globally or for one location.
 * initialize reads the bundle, then builds a provider list controller and a station list
 * controller whose items the UI shows; almost every other call relies on those lateinit
 * controllers, so initialize must run first. Provider and station picks are kept mutually
 * exclusive and recorded through WeatherSettingsUtil. applyChanges, also reached from back press,
 * decides whether to save, offer the forecast provider or ask to confirm. Results and requests
 * reach the UI only through the nullable callbacks set by the setOn methods, which onCleared
 * drops.
 */
package weather.settings

import app.core2.Config
import app.core2.CrashReporter
import app.core2.logInfo
import app.core2.writeLog
import i18n.Strings
import app.state3.AlertInfo
import app.state3.RequestStatus
import app.state3.ResultBuilder
import app.state3.ResultSnapshot
import androidx.lifecycle.ViewModel
import app.time.DateTimeUtil
import app.util2.PropertyBag
import rs.lib.mp.event.ObservableValue
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

class CurrentWeatherSettingsViewModel : ViewModel() {
    private var providerListener: ((ProviderItem2) -> Unit)? = null
    private var onItemChanged: ((ProviderItem) -> Unit)? = null
    private var onDialogRequest: ((AlertInfo) -> Unit)? = null
    private var onMessage: ((message: String) -> Unit)? = null
    private var onLinkOpen: ((url: String) -> Unit)? = null
    private lateinit var providerListController: CurrentWeatherProviderListController
    private lateinit var stationListController: StationListController
    private val titleChanged = ObservableValue<String>("")
    private val serviceTitle = Strings.get("Weather service")
    private val serviceItem: HeaderItem = HeaderItem(serviceTitle, "p")

    private val providerItems = mutableListOf<ProviderItem2>()

    /**
     * Built on the first getMapItem call; getStationsTitle throws if no city location is loaded by
     * then, so initialize must have run.
     */
    private val mapItem = lazy {
        val item = HeaderItem(getStationsTitle(), "s")
        item.selected = true
        item.subtitle = Strings.get("Map")
        item
    }

    private val addStationItem = lazy { AddStationItemFactory() }
    private val weatherSettings = WeatherSettingsUtil()
    private var onNavigate: ((result: ResultSnapshot) -> Unit)? = null
    private var onSettingsChanged: (() -> Unit)? = null

    private var onStationSelected: ((ProviderItem) -> Unit)? = null
    private var onLockedStation: (() -> Unit)? = null
    private var onStationDialogRequest: ((AlertInfo) -> Unit)? = null

    private var extras: PropertyBag? = null
    /**
     * Set by onProviderSelected and cleared by selectStation; applyChanges saves a provider choice
     * only while it is true.
     */
    private var providerChanged = false
    /**
     * Set once the global forecast provider is switched, so a later confirmCurrentProvider also
     * resets the stored forecast provider.
     */
    private var forecastChanged = false
    /**
     * Set only when the forecast dialog is cancelled; after that shouldRecommendForecast returns
     * false for the rest of this view model's life.
     */
    private var recommendationDismissed = false
    /**
     * True when initialize got a location id; choices are then saved for that location rather than
     * written as the global providers.
     */
    private var fromLocation = false

    /**
     * The preselected id is the global current provider, or the location's own one in location
     * mode; null becomes "default". If the city already has a station chosen, an empty string is
     * passed instead. Each changed item is pushed to both callbacks, and providerItems is refilled
     * from the controller before weather loading starts.
     */
    private fun reloadProviders() {
        val stationLocation = checkNotNull(weatherSettings.stationLocation)
        val cityLocation = checkNotNull(weatherSettings.cityLocation)
        var providerId = WeatherManager.getProviderId("current")
        if (fromLocation) {
            providerId = cityLocation.getProviderId("current")
        }
        val selectedProviderId = providerId ?: "default"
        val saveAsDefault = if (cityLocation.stationInfo != null) "" else selectedProviderId
        providerListController = CurrentWeatherProviderListController(stationLocation, saveAsDefault)
        providerListController.changeEvent.add {
            val item = checkNotNull(it)
            onItemChanged?.invoke(item)
            providerListener?.invoke(item)
        }

        providerItems.clear()
        providerItems.addAll(providerListController.items)
        providerListController.loadWeatherAsync()
    }

    /**
     * Stations load only if the bundle allows station settings, but the controller is created
     * either way, so getStationItems never hits an uninitialised property.
     */
    private fun reloadStations() {
        val params = buildStationParams()

        stationListController = StationListController(params)
        stationListController.onItemChanged = { onItemChanged?.invoke(it) }

        if (isStationSettingsAllowed()) {
            stationListController.loadStations()
        }
    }

    fun refreshStations() {
        if (isStationSettingsAllowed()) {
            stationListController.loadStations()
        }
    }


    fun getCurrentProviderId(): String {
        return providerListController.selectedProviderId
    }

    /**
     * A provider and a station are never meant to be checked together, as
     * checkSelectionConsistency enforces.
     */
    private fun hasSelectedStation(): Boolean {
        return getStationItems().any { it.isChecked() }
    }

    /**
     * Positive answer of the forecast dialog. For a location, the forecast provider is stored on
     * it and the choice is saved at once. Globally, the forecast provider is switched right away,
     * while the current provider still goes through trySetDefaultProvider, which may stop to ask
     * first.
     */
    private fun acceptForecastProvider() {
        if (fromLocation) {
            weatherSettings.onForecastProviderSelected("foreca", true)
            saveStation()
            onSettingsChanged?.invoke()
            return
        }

        forecastChanged = true
        WeatherManager.setProviderId("forecast", "foreca")
        if (trySetDefaultProvider()) {
            onSettingsChanged?.invoke()
        }
    }

    private fun completeWithoutForecast() {
        // For one location its own choice is saved, as acceptForecastProvider does; the global
        // provider is left alone.
        if (fromLocation) {
            saveStation()
            onSettingsChanged?.invoke()
            return
        }
        if (trySetDefaultProvider()) {
            onSettingsChanged?.invoke()
        }
    }

    /**
     * Checks the provider, marks the choice as pending for applyChanges and unchecks any station;
     * in location mode it also clears the location's stored station by passing nulls.
     */
    fun onProviderSelected(item: ProviderItem2) {
        writeLog("CurrentWeatherSettingsViewModel", "onProviderSelected: $item")
        selectProvider(item.id)
        providerChanged = true
        deselectStation()
        if (fromLocation) {
            weatherSettings.onStationSelected(null, null, true)
        }
        checkSelectionConsistency()
    }

    /**
     * providerChanged is cleared because a station overrides a provider pick. If no row has a
     * matching id, nothing is checked, but onStationChosen still records the station.
     */
    private fun selectStation(item: StationItem) {
        providerChanged = false
        deselectProvider()
        deselectStation()
        val target = getStationItems().firstOrNull { it.id == item.id }
        if (target != null) {
            target.setChecked(true)
            onItemChanged?.invoke(target)
        }
        onStationChosen(item)
    }

    /**
     * With setAsDefault, the current provider stored in weatherSettings (and the forecast one, if
     * changed here) is reset before the global current provider is written.
     */
    private fun setCurrentProvider(setAsDefault: Boolean) {
        if (setAsDefault) {
            weatherSettings.resetProvider("current")
            if (forecastChanged) {
                weatherSettings.resetProvider("forecast")
            }
        }

        WeatherManager.setProviderId("current", getCurrentProviderId())
    }

    /**
     * Yes also switches the forecast provider, no keeps it, and cancel only suppresses later
     * offers without saving anything.
     */
    private fun showForecastRecommendation() {
        val message = Strings.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("foreca"))
        val alert = AlertInfo()
        alert.message = message
        alert.onPositive = { acceptForecastProvider() }
        alert.onNegative = { completeWithoutForecast() }
        alert.onCancel = { dismissRecommendation() }
        onDialogRequest?.invoke(alert)
    }

    /**
     * With no city location the location name in the message is empty.
     */
    private fun showProviderConfirmation() {
        val providerName = getProviderDisplayName()
        val cityLocation = weatherSettings.cityLocation
        val locationName = cityLocation?.getName() ?: ""
        val message = Strings.format("Do you want to use \"{0}\" for \"{1}\"?", providerName, locationName)
        onMessage?.invoke(message)
    }

    /**
     * Returns true only when the global current provider was written. If weatherSettings already
     * holds a current provider id, nothing is written: the message is shown, false is returned,
     * and confirmCurrentProvider or declineCurrentProvider finishes the job.
     */
    private fun trySetDefaultProvider(): Boolean {
        val defaultProviderId = weatherSettings.getProviderId("current")
        if (defaultProviderId != null) {
            showProviderConfirmation()
            return false
        }

        setCurrentProvider(setAsDefault = false)
        return true
    }

    /**
     * The second argument is true when no station is checked.
     */
    private fun saveStation() {
        weatherSettings.onCurrentProviderSelected(getCurrentProviderId(), !hasSelectedStation(), true)
    }

    /**
     * The location id and a night flag for the current time are added only when a city location
     * exists.
     */
    private fun buildStationParams(): PropertyBag {
        val params = PropertyBag()
        val coordinates = weatherSettings.getLocationCoordinates()
        params.putDouble("extraLatitudeId", coordinates.latitude)
        params.putDouble("extraLongitudeId", coordinates.longitude)
        val cityLocation = weatherSettings.cityLocation
        if (cityLocation != null) {
            params.putString("extraLocationId", cityLocation.id)
            val now = DateTimeUtil.now()
            val isNight = weatherSettings.isNightAt(now, cityLocation)
            params.putBoolean("extraIsNight", isNight)
        }
        return params
    }

    private fun deselectProvider() {
        val selected = providerItems.firstOrNull { it.isChecked() }
        if (selected != null) {
            selected.setChecked(false)
            onItemChanged?.invoke(selected)
        }
    }

    private fun deselectStation() {
        val selected = getStationItems().firstOrNull { it.isChecked() }
        if (selected != null) {
            selected.setChecked(false)
            onItemChanged?.invoke(selected)
        }
    }

    /**
     * Maps the "default" placeholder to the provider WeatherManager actually uses; an unknown id
     * yields an empty name.
     */
    private fun getProviderDisplayName(): String {
        val current = getCurrentProviderId()
        val resolvedId = if (current == "default") {
            WeatherManager.resolveProviderId("current")
        } else {
            current
        }
        return WeatherManager.getProviderName(resolvedId) ?: ""
    }

    /**
     * True only when the current provider is one of the two ids below and the forecast provider
     * (the location's in location mode, else the global one) differs from the first id. Example:
     * the nowcasting id as current and "default" as forecast gives true.
     */
    private fun shouldRecommendForecast(): Boolean {
        // Do not offer the recommendation again once it was dismissed.
        if (recommendationDismissed) return false

        val currentId = getCurrentProviderId()
        val forecastId = if (fromLocation) {
            weatherSettings.getProviderId("forecast")
        } else {
            WeatherManager.getProviderId("forecast")
        }
        return (currentId == "foreca" || currentId == "foreca-nowcasting") && forecastId != "foreca"
    }

    fun onBackPressed(): Boolean {
        writeLog("CurrentWeatherSettingsViewModel", "onBackPressed: providerChanged=$providerChanged, stationSelected=${hasSelectedStation()}")
        return applyChanges()
    }

    fun getStationsTitle() = checkNotNull(weatherSettings.cityLocation).let { it.getName() + " - " + Strings.get("Weather stations") }

    /**
     * Code 11 is the one onStationMapClick sends. A station_id with no matching loaded row is
     * ignored. A match is selected without the confirmation dialog that onStationClick shows.
     */
    fun onActivityResult(result: ResultBuilder) {
        when (result.requestCode) {
            11 -> {
                val bundle = result.bundle
                val stationId = result.bundle.getString("station_id")
                val station = stationListController.items.firstOrNull { it.id == stationId } ?: return
                selectStation(station)
                onStationSelected?.invoke(station)
            }
        }
    }

    fun onLinkClick() {
        writeLog("CurrentWeatherSettingsViewModel", "onLinkClick")
        onLinkOpen?.invoke("https://www.pwsweather.com")
    }

    fun confirmCurrentProvider() {
        setCurrentProvider(true)
        onSettingsChanged?.invoke()
    }

    /**
     * Leaves the providers stored in weatherSettings untouched and writes only the global current
     * provider.
     */
    fun declineCurrentProvider() {
        setCurrentProvider(setAsDefault = false)
        onSettingsChanged?.invoke()
    }

    /**
     * Location mode: with no station and no provider change it returns false; with no station and
     * a recommendation due it shows the dialog and returns true; otherwise it saves and returns
     * true. Global mode acts only on a changed provider with no station: dialog (true), direct
     * global save (false) or confirmation message (true). Example: global, provider changed, no
     * recommendation, no stored provider gives a save and false.
     */
    fun applyChanges(): Boolean {
        val stationSelected = hasSelectedStation()
        if (fromLocation) {
            if (!stationSelected && !providerChanged) return false
            if (!stationSelected && shouldRecommendForecast()) {
                showForecastRecommendation()
                return true
            }
            saveStation()
            onSettingsChanged?.invoke()
            return true
        }
        logInfo("applyChanges(), providerChanged=${providerChanged}, stationSelected=${stationSelected}, shouldShowForecaRecommendation=${shouldRecommendForecast()}")
        if (providerChanged && !stationSelected) {
            if (shouldRecommendForecast()) {
                showForecastRecommendation()
                return true
            }
            if (trySetDefaultProvider()) {
                onSettingsChanged?.invoke()
                return false
            }
            return true
        }
        return false
    }

    /**
     * Runs only when crash reporting is enabled. One checked provider plus one checked station
     * gives 2, so both list sizes go into the crash report and error throws IllegalStateException.
     */
    fun checkSelectionConsistency() {
        if (!Config.crashReportingEnabled) return
        val selectedProviders = providerItems.count { it.isChecked() }
        val selectedStations = getStationItems().count { it.isChecked() }
        val totalSelections = selectedProviders + selectedStations
        if (totalSelections > 1) {
            CrashReporter.setInt("providerItems.size", providerItems.size)
            CrashReporter.setInt("stationItems.size", getStationItems().size)
            error("too many items selected")
        }
    }

    /**
     * A missing bundle or key counts as allowed.
     */
    private fun isStationSettingsAllowed() = extras?.getBooleanOr("allow_station_settings", true) ?: true

    private fun dismissRecommendation() {
        recommendationDismissed = true
    }

    fun getMapItem() = mapItem.value

    fun getStationItems(): List<StationItem> {
        return stationListController.items
    }

    fun getStationListState(): RequestStatus {
        return stationListController.state
    }

    fun getTitleEvent() = titleChanged

    fun deleteStation(item: StationItem) {
        stationListController.requestWeatherIfNeeded(item)
    }

    /**
     * A locked station (isAeris without an unlimited license) only fires the locked callback. A
     * personal weather station needs the user's consent in a dialog whose positive button selects
     * it; other stations are selected at once.
     */
    fun onStationClick(item: StationItem) {
        if (item.isAeris && !YoModel.licenseManager.isUnlimited) {
            onLockedStation?.invoke()
            return
        }
        val stationInfo = item.station
        if (stationInfo != null && stationInfo.isPws) {
            val alert = AlertInfo()
            alert.message = buildConfirmationMessage(stationInfo)
            alert.onPositive = { selectStation(item) }
            onStationDialogRequest?.invoke(alert)
            return
        }
        selectStation(item)
    }

    /**
     * Sends request code 11, which onActivityResult handles; without a city location nothing is
     * sent.
     */
    fun onStationMapClick() {
        writeLog("CurrentWeatherSettingsViewModel", "onStationMapButtonClick")
        val coordinates = weatherSettings.getLocationCoordinates()
        val locationId = weatherSettings.cityLocation?.id ?: return
        val resultParams = StationsMapViewModel.createArgs(coordinates.latitude, coordinates.longitude, locationId)
        onNavigate?.invoke(ResultSnapshot(11, resultParams))
    }

    fun setOnSettingsChanged(r: (() -> Unit)?) {
        this.onSettingsChanged = r
    }

    fun setOnItemChanged(j: ((item: ProviderItem) -> Unit)?) {
        this.onItemChanged = j
    }

    fun setOnNavigate(n: ((result: ResultSnapshot) -> Unit)?) {
        this.onNavigate = n
    }

    fun setOnStationSelected(o: ((item: ProviderItem) -> Unit)?) {
        this.onStationSelected = o
    }

    fun setOnDialogRequest(k: ((alert: AlertInfo) -> Unit)?) {
        this.onDialogRequest = k
    }

    fun setOnMessage(l: ((message: String) -> Unit)?) {
        this.onMessage = l
    }

    fun setOnStationDialogRequest(q: ((alert: AlertInfo) -> Unit)?) {
        this.onStationDialogRequest = q
    }

    fun setOnLinkOpen(m: ((url: String) -> Unit)?) {
        this.onLinkOpen = m
    }

    fun setOnLockedStation(p: (() -> Unit)?) {
        this.onLockedStation = p
    }

    /**
     * Throws for a locked station, so callers must filter those out first, as onStationClick does.
     * An item with an empty id is stored with a null provider id.
     */
    fun onStationChosen(item: StationItem) {
        writeLog("CurrentWeatherSettingsViewModel", "onStationSelected: $item")
        if (item.isAeris && !YoModel.licenseManager.isUnlimited) {
            error("Locked station selected")
        }

        deselectProvider()
        val providerId = if ("" == item.id) null else item.providerId
        val stationInfo = item.station
        weatherSettings.onStationSelected(providerId, stationInfo, true)
        checkSelectionConsistency()
    }

    /**
     * Without extra_location_id the selected location is edited globally; with it, fromLocation is
     * set and that location must exist. Both controllers are rebuilt last, once the location is
     * known.
     */
    fun initialize(bundle: PropertyBag?) {
        extras = bundle
        val locationId = bundle?.getString("extra_location_id")
        if (locationId == null) {
            weatherSettings.loadSelectedLocation()
            titleChanged.setValue(Strings.get("Current weather"))
        } else {
            fromLocation = true
            weatherSettings.setLocationId(locationId)
            val cityLocation = checkNotNull(weatherSettings.cityLocation)
            titleChanged.setValue(Strings.get("Current weather") + " - " + cityLocation.getName())
        }
        reloadProviders()
        reloadStations()
    }

    /**
     * Drops every UI callback and controller listener so none outlives the screen; both lateinit
     * controllers are touched, so initialize must have run.
     */
    override fun onCleared() {
        providerItems.clear()

        titleChanged.removeAllListeners()

        providerListener = null
        onSettingsChanged = null
        onItemChanged = null
        onDialogRequest = null
        onMessage = null
        onLinkOpen = null
        onNavigate = null
        onStationSelected = null
        onLockedStation = null
        onStationDialogRequest = null

        providerListController.clearChangeListeners()
        stationListController.clearCallbacks()
    }

    fun selectProvider(currentProviderId: String) {
        providerListController.selectProvider(currentProviderId)
    }

    /**
     * Writes to the station controller, so it must come after initialize.
     */
    fun setOnStationsLoaded(a: () -> Unit) {
        stationListController.onLoadFinished = a
    }

    fun getAddStationItem() = addStationItem.value

    fun getOnItemChanged(): ((item: ProviderItem) -> Unit)? {
        return onItemChanged
    }

    fun getProviderListener(): ((item1: ProviderItem2) -> Unit)? {
        return providerListener
    }

    fun getServiceItem() = serviceItem

    fun getProviderItems(): MutableList<ProviderItem2> {
        return providerItems
    }

    companion object {
        /**
         * The name is simpleId and name joined by a space, or just name when they are equal:
         * ("K1", "Hill") gives "K1 Hill", ("K1", "K1") gives "K1". trimIndent strips the padding
         * and outer blank lines, leaving the warning, a blank line, then the question.
         */
        fun buildConfirmationMessage(stationInfo: StationInfo): String {
            var stationName = stationInfo.simpleId + " " + stationInfo.name
            if (stationInfo.simpleId == stationInfo.name) {
                stationName = stationInfo.name ?: ""
            }
            val sb = StringBuilder()
            sb.append(("\n     " + Strings.format("Private Weather Stations may not be reliable.") + "\n\n\n     ").trimIndent())
            sb.append(Strings.format("Do you really want to receive the weather from \"{0}\"?", stationName))
            return sb.toString()
        }
    }
}
