/*
 * Runs one location's properties screen. onViewCreated seeds the home flag and location id,
 * resolves the effective id, and then pushes the title, geolocation switch, home switch, landscape
 * name, season picker and weather provider rows into ValueSignal values. User actions arrive
 * through the on… methods: each changes the location manager or location info and then recomputes
 * the values it affects, while navigation, permission requests, messages and dialogs go out as
 * EventSignal dispatches. Most derived values read resolvedLocationId, so resolveLocationId must
 * run after any change to locationId or to geolocation. The season choice is only written on back
 * press, through applySeason, which also emits the LocationSettings result.
 */
package locationproperties

import app.activity2.AllowAllPermissions
import app.activity2.PermissionCallback
import app.activity2.PermissionKind
import app.activity2.PermissionManager
import app.core2.Config
import app.core2.writeLog
import app.location.args.LocationSettings
import app.state2.StorageSettings
import app.state3.AlertInfo
import app.state3.MessageInfo
import app.state3.PermissionRequest
import app.state3.ResultSnapshot
import androidx.lifecycle.ViewModel
import app.util2.PropertyBag
import platform.Platform
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.event.toListener
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.location.climate.SeasonMap
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import yo.lib.mp.model.weather.WeatherManager

/**
 * Drives the location properties screen, publishing state through ValueSignal values and one-shot
 * EventSignal dispatches.
 */
class LocationPropertiesViewModel: ViewModel() {
    /**
     * Non-null only while a manifest load is running, which keeps loadLandscapeManifest and
     * refreshLandscape from starting a second one.
     */
    private var manifestLoadTask: LandscapeManifestLoadTask? = null

    private lateinit var params: LocationParams

    /**
     * The id the screen actually displays: the manager's resolution of locationId, replaced by the
     * last geolocation id while geolocation is active.
     */
    lateinit var resolvedLocationId: String
        private set

    private var home = false
    /**
     * Set by the geolocation toggles and by make-home, but applySeason reports it only when the
     * location is home.
     */
    private var hasChanges = false
    private var nameChanged = false
    /**
     * -1 means no season override; any other value indexes SeasonMap.SEASONS.
     */
    private var seasonIndex = -1

    private lateinit var _locationId: String

    val locationId: String
        get() = _locationId

    val propertiesEvent = EventSignal<LocationSettings>()

    /**
     * Consulted by enableGeoLocation and onUseCurrentLocation before geolocation is switched on.
     */
    var permissions: PermissionManager = AllowAllPermissions()

    val titleEvent = ValueSignal<String?>("")
    val stateEvent = ValueSignal(VisibilityState())
    val switchStateEvent = ValueSignal(HomeState())
    val landscapeNameEvent = ValueSignal("")
    val seasonStateEvent = ValueSignal(SeasonPickerState())
    val resolvedIdEvent = ValueSignal<String?>(null)
    val navigationEvent = EventSignal<ResultSnapshot>()
    val permissionRequestEvent = EventSignal<PermissionRequest>()
    val messageEvent = EventSignal<MessageInfo>()
    val geoLocationEvent = EventSignal<AlertInfo>()
    val renameEvent = EventSignal<String>()
    val seasonIndexEvent = EventSignal<Int>()
    val selectedTitleEvent = EventSignal<String>()
    val providerItemsEvent = ValueSignal<List<WeatherItem>>(emptyList())

    /**
     * Geolocation only applies while the location is home, so a non-home location never
     * follows the device position.
     */
    private val isGeoLocationActive: Boolean
        get() = home && locationManager.isGeoLocationEnabled

    /**
     * Prefers the last geolocation id as the new fixed home, so home stays at the last detected
     * place, and otherwise keeps the current fixedHomeId. If both are null, checkNotNull throws.
     * Geolocation is disabled and _locationId is set before resolveLocationId, because resolution
     * reads both.
     */
    private fun disableGeoLocation() {
        writeLog(TAG, "onGeoLocationDisable")
        var homeLocationId: String? = locationManager.fixedHomeId

        val lastId = locationManager.getLastGeoLocationId()
        if (lastId != null) {
            locationManager.fixedHomeId = lastId
            homeLocationId = lastId
        }
        locationManager.setGeoLocationEnabled(false)
        _locationId = checkNotNull(homeLocationId)
        resolveLocationId()
        updateTitle()
        updateVisibilityState()
        updateForecastItems()
        hasChanges = true
    }

    private fun enableGeoLocation() {
        writeLog(TAG, "onGeoLocationEnable")

        // With the feature off, the switch is reverted and a navigation result with code 11 is
        // dispatched instead.
        if (!Platform.FeatureFlags.isEnabled) {
            stateEvent.set {
                it.checked = false
            }
            navigationEvent.dispatch(ResultSnapshot(11))
            return
        }

        val permission = PermissionKind.LOCATION
        // Permission is requested only when no rationale is due and permission is missing. The
        // callback re-enters this method on a non-empty granted result, which then passes this
        // check; otherwise it unchecks the switch.
        if (!this.permissions.shouldShowRationale(permission) && ! this.permissions.hasPermission(permission)) {
            val request = PermissionRequest(arrayOf(permission))
            request.options = object: PermissionCallback{
                override fun onResults(grantResults: IntArray) {
                    if (!grantResults.isEmpty() && StorageSettings.storageAccess.isGranted(grantResults)) {
                        enableGeoLocation()
                    }
                    else {
                        stateEvent.set {
                            it.checked = false
                        }
                    }
                }
            }
            permissionRequestEvent.dispatch(request)
            return
        }

        // Enabling comes before resolveLocationId so that the resolved id switches to the last
        // geolocation id.
        locationManager.setGeoLocationEnabled(true)
        hasChanges = true
        resolveLocationId()
        updateTitle()
        updateVisibilityState()
        refreshLandscape()
        updateSeasonIndex()
        updateSeasonPicker()
        updateForecastItems()
        var message = Strings.localize("Current Location") + ": " + resolvedLocationInfo.formatTitleWithSubtitle()
        messageEvent.dispatch(MessageInfo(message, false))
    }

    private fun updateVisibilityState() {
        // A non-home location gets the hidden default state, so the geolocation switch only
        // appears for home.
        if (!home) {
            this.stateEvent.set(VisibilityState.createDefault())
            return
        }
        val state =
            VisibilityState()
        state.visible = true
        val fileAccessAllowed = StorageSettings.storageAccess.isAllowed()
        // The switch shows as checked only when geolocation is active, storage access is allowed
        // and the feature flag is on.
        state.checked = this.isGeoLocationActive
                && fileAccessAllowed
                && Platform.FeatureFlags.isEnabled
        state.title = this.resolvedLocationInfo.formatTitleWithSubtitle()
        this.stateEvent.set(state)
    }

    private fun resolveStationInfo(): StationInfo? {
        // Returns null when locationId has no city id, so no station is attached to the current
        // weather row.
        val cityId = locationManager.resolveCityIdOrNull(this.locationId)
        if (cityId == null) {
            return null
        }
        return LocationInfoCollection.get(cityId).stationInfo
    }

    private fun updateLandscapeName() {
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.resolveLandscapeIdForLocationId(this.locationId)
        val info = LandscapeInfoCollection.get(landscapeId)
        var s = ""
        // The name stays empty when there is no manifest or the manifest has no name, and
        // refreshLandscape treats that as the cue to load a remote manifest.
        if (info != null && info.hasManifest) {
            val name = info.manifest.name
            if (name != null) s = name
            s = Strings.localize(s)
        }
        this.landscapeNameEvent.set(s)
    }

    private fun updateResolvedLocationId() {
        // only shown in debug mode
        var s: String? = null
        if (Config.debugMode) s = resolvedLocationId
        this.resolvedIdEvent.set(s)
    }

    private fun updateMakeHomeState() {
        val state =
            HomeState()
        // The switch state carries the inverse of home, so after onMakeHomeClick it holds false.
        state.home = !home
        state.enabled = true
        this.switchStateEvent.set(state)
    }

    private fun resolveLocationId() {
        // Throws when the manager cannot resolve locationId. If geolocation is active but no
        // geolocation id exists yet, the plain resolution is kept.
        resolvedLocationId = checkNotNull(locationManager.resolveId(locationId))
        if (isGeoLocationActive) {
            val geoId = locationManager.getLastGeoLocationId()
            if (geoId != null) resolvedLocationId = geoId
        }
    }

    private fun updateSeasonPicker() {
        val state =
            SeasonPickerState()
        state.enabled = Config.debugMode
        // With no season chosen, the title still names winter but selected is false. For example,
        // seasonIndex -1 gives the winter name with selected false, and seasonIndex 2 gives the
        // name of SEASONS[2] with selected true.
        var seasonId = if (seasonIndex < 0) null else SeasonMap.SEASONS[seasonIndex]
        seasonId = seasonId ?: "winter"
        val title = SeasonMap.SEASON_NAMES[seasonId]
        state.title = Strings.localize(title ?: "")
        state.selected = seasonIndex >= 0
        seasonStateEvent.set(state)
    }

    private fun updateSeasonIndex() {
        val seasonId = if (isGeoLocationActive) locationManager.geoLocationInfo.seasonId else locationInfo.seasonId
        // A season id missing from SEASONS yields -1 from indexOf, the same as null.
        seasonIndex = if (seasonId == null) -1 else SeasonMap.SEASONS.indexOf(seasonId)
    }

    private fun applySeason() {
        val picker = seasonStateEvent.get()
        var season: String? = null
        // A season is written only if the picker is still selected and an index exists; otherwise
        // the null clears any stored override.
        if (picker.selected) {
            if (seasonIndex >= 0) {
                season = SeasonMap.SEASONS[seasonIndex]
            }
        }
        // The season goes to the geolocation info while geolocation is active, and otherwise to
        // this location's city info.
        if (isGeoLocationActive) {
            val info = locationManager.geoLocationInfo
            info.seasonId = season
            info.apply()
        } else {
            val info = locationInfo
            info.seasonId = season
            info.apply()
        }
        val manager = locationManager
        manager.invalidate()
        manager.apply()
        val bundle =
            LocationSettings()
        // A change is only reported for a home location, even if hasChanges was set.
        bundle.hasChanges = hasChanges && home
        bundle.locationId = locationId
        bundle.nameChanged = nameChanged
        propertiesEvent.dispatch(bundle)
    }

    private fun updateTitle() {
        // Priority is geolocation, then home, then the resolved location's own name.
        val title = if (isGeoLocationActive)
            Strings.localize("Current Location")
        else if (home)
            Strings.localize("Home")
        else
            resolvedLocationInfo.getName()

        titleEvent.set(title)
    }

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    val resolvedLocationInfo: LocationInfo
        get() = LocationInfoCollection.get(resolvedLocationId)

    private fun updateForecastItems() {
        // While geolocation is active there are no provider rows, so hasProviderItems returns
        // false.
        if (isGeoLocationActive) {
            providerItemsEvent.set(emptyList())
            return
        }
        val list = ArrayList<WeatherItem>()

        var currentWeather = WeatherManager.getProviderName(locationManager.resolveProviderId(locationId, "current"))
        if (currentWeather == null) currentWeather = ""

        // A station summary replaces the provider name in the current weather row, and a null
        // provider name becomes an empty string.
        if (resolveStationInfo() != null) {
             currentWeather = StationsInfoSummaryUtil.buildStationSummary(checkNotNull(resolveStationInfo()))
        }
        // The current row comes before the forecast row, and onForecastItemClick maps positions
        // through this order.
        list.add(
            WeatherItem("current", Strings.localize("Current weather"), currentWeather, resolveStationInfo())
        )

        var forecastWeather = WeatherManager.getProviderName(locationManager.resolveProviderId(locationId, "forecast"))
        if (forecastWeather == null) forecastWeather = ""
        list.add(
            WeatherItem("forecast", Strings.localize("Weather forecast"), forecastWeather)
        )
        providerItemsEvent.set(list)
    }

    fun loadLandscapeManifest(landscapeId: String) {
        writeLog(TAG, "loadLandscapeManifest: " + landscapeId)
        if (!LandscapeInfo.isRemote(landscapeId)) return
        if (manifestLoadTask != null) return
        val task = LandscapeManifestLoadTask(landscapeId)
        // The signal is cleared and the task field reset before the success check, so a failed
        // load allows a later retry; only success refreshes the name.
        task.onFinishSignal.add(toListener {
            task.onFinishSignal.clear()
            manifestLoadTask = null
            if (!task.isSuccess) return@toListener
            updateLandscapeName()
        })
        manifestLoadTask = task
        task.start()
    }

    override fun onCleared() {
    }

    fun onBackPressed() {
        writeLog(TAG, "onBackPressed")
        // Back press is the only point where the season choice is persisted and the settings
        // result is dispatched.
        applySeason()
    }

    fun onDestroyView() {
        writeLog(TAG,"onDestroyView")
        // ValueSignal values are disconnected and signals cleared so the destroyed view's listeners are
        // released.
        titleEvent.disconnect()
        stateEvent.disconnect()
        permissionRequestEvent.clear()
        navigationEvent.clear()
        messageEvent.clear()
        geoLocationEvent.clear()
        propertiesEvent.clear()
        switchStateEvent.disconnect()
        renameEvent.clear()
        landscapeNameEvent.disconnect()
        seasonStateEvent.disconnect()
        seasonIndexEvent.clear()
        selectedTitleEvent.clear()
        resolvedIdEvent.disconnect()
        providerItemsEvent.disconnect()
    }

    fun onLandscapeClick() {
        writeLog(TAG,"onLandscapeClick")
        val resultSnapshot = ResultSnapshot(12)
        navigationEvent.dispatch(resultSnapshot)
    }

    fun onLandscapeSelected(landscapeId: String) {
        // The landscape is stored on the city info of the resolved location, not on geolocation
        // info.
        val info = locationInfo
        info.landscapeId = landscapeId
        info.apply()
        refreshLandscape()
    }

    fun onMakeHomeClick() {
        writeLog(TAG, "onMakeHomeClick")

        // Geolocation is turned off first so that resolveLocationId takes the fixed home id just
        // assigned.
        locationManager.setGeoLocationEnabled(false)
        locationManager.fixedHomeId = locationId
        hasChanges = true
        home = true
        resolveLocationId()
        updateTitle()
        updateVisibilityState()
        updateMakeHomeState()
    }

    fun onSeasonPickerToggle(checked: Boolean) {
        // Unchecking clears the season index. Checking only dispatches the title for the chooser,
        // and the index changes only in onSeasonSelected.
        if (!checked) {
            seasonIndex = -1
            updateSeasonPicker()
            return
        }

        var title = if (isGeoLocationActive)
            Strings.localize("Current Location")
        else
            resolvedLocationInfo.formatTitle()

        selectedTitleEvent.dispatch(title)
    }

    fun onRenameClick() {
        writeLog(TAG, "onRenameClick")
        val title = locationInfo.getName()
        this.renameEvent.dispatch(title)
    }

    fun onNameChanged(text: String) {
        // nameChanged stays true once set, even if the name is later changed back; the name is
        // written and applied every time.
        if (locationInfo.getName() != text) {
            nameChanged = true
        }
        locationInfo.setName(text)
        locationInfo.apply()
        updateTitle()
        updateVisibilityState()
    }

    fun onSeasonPickerOpen() {
        seasonStateEvent.set {  it.selected = true }
        // With no season chosen, index 0 is sent so the chooser always has a valid preselection.
        seasonIndexEvent.dispatch(if (seasonIndex < 0) 0 else seasonIndex)
    }

    fun onSeasonSelected(which: Int) {
        writeLog(TAG, "onSeasonSelected: $which")
        seasonIndex = which
        updateSeasonPicker()
    }

    fun onUseCurrentLocation(flag: Boolean) {
        writeLog(TAG, "onUseCurrentLocation: $flag")
        // When enabling while a rationale is due, the switch is reverted and an alert is
        // dispatched instead of a permission request.
        if (flag  &&  this.permissions.shouldShowRationale(PermissionKind.LOCATION)) {
            stateEvent.set { it.checked = false }
            geoLocationEvent.dispatch(AlertInfo(true))
            return
        }
        // The feature flag check applies to disabling as well as enabling.
        if (!Platform.FeatureFlags.isEnabled) {
            navigationEvent.dispatch(ResultSnapshot(11))
            stateEvent.set { it.checked = false }
            return
        }
        if (flag) {
            enableGeoLocation()
        }
        else {
            disableGeoLocation()
        }
    }

    /**
     * Must run before any other method, since params and _locationId are lateinit.
     * resolveLocationId goes first because the title, visibility and season steps read the
     * resolved id, and updateSeasonIndex precedes updateSeasonPicker.
     */
    fun onViewCreated(params: LocationParams) {
        this.params = params
        home = params.home
        _locationId = params.locationId
        writeLog(TAG, "onViewCreated: locationId=${this.locationId}")
        resolveLocationId()
        updateTitle()
        updateVisibilityState()
        updateMakeHomeState()
        refreshLandscape()
        updateSeasonIndex()
        updateSeasonPicker()
        updateForecastItems()
        updateResolvedLocationId()
    }

    fun onForecastItemClick(position: Int) {
        // The position indexes the current row list; an out-of-range position throws, and an id
        // other than current or forecast throws IllegalArgumentException.
        val itemId = providerItemsEvent.get()[position].id
        var code = when (itemId) {
            "current" -> 13
            "forecast" -> 14
            else -> throw IllegalArgumentException("Unknown id - $itemId")
        }
        val data = PropertyBag()
        data.putString("extra_location_id", locationId)
        navigationEvent.dispatch(ResultSnapshot(code, data))
    }

    private fun refreshLandscape() {
        updateLandscapeName()
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.resolveLandscapeIdForLocationId(locationId)
        if (landscapeNameEvent.get().isEmpty()) {
            if (LandscapeInfo.isRemote(landscapeId) && manifestLoadTask == null) {
                loadLandscapeManifest(landscapeId)
            }
        }
    }

    fun onActivityResult(requestCode: Int) {
        when (requestCode) {
            // Codes 13 and 14 match those dispatched by onForecastItemClick, so returning from
            // provider selection rebuilds the rows.
            13, 14 -> updateForecastItems()
        }
    }

    fun hasProviderItems() = providerItemsEvent.get().isNotEmpty()

    fun refreshSeasonIndex() {
        seasonIndexEvent.dispatch(seasonIndex)
    }

    fun postSeasonIndex() {
        seasonIndexEvent.dispatch(seasonIndex)
    }

    private val locationInfo: LocationInfo
        get() {
            // Goes from the resolved location to its city id and throws if there is none, so edits
            // land on the city-level info.
            val cityId = locationManager.resolveCityIdOrNull(resolvedLocationInfo.id)
            return LocationInfoCollection.get(checkNotNull(cityId))
        }

    companion object {
        private const val TAG = "LocationPropertiesViewModel"
    }
}
