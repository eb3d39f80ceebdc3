/*
 * Holds the forecast provider picked on a settings screen and decides how to commit it, either for
 * one location passed in as an argument or as the global "forecast" setting. applyArguments must
 * run first, because it loads the location, publishes the title and seeds providerId.
 * onItemSelected2 then records a new choice, and applyChanges3 applies it, asks the screen to
 * confirm through onConfirmDialog, or does nothing. After a confirmation the screen calls
 * resetAndApply or applyWithoutReset, and both end by invoking onApplied.
 */
package weather.settings

import app.core2.Config
import app.core2.logInfo
import app.core2.writeLog
import app.state3.AlertInfo
import androidx.lifecycle.ViewModel
import app.util2.PropertyBag
import i18n.Strings
import rs.lib.mp.event.ObservableValue as Event
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager

class ForecastSettingsViewModel : ViewModel() {
    @JvmField
    var onConfirmDialog: ((AlertInfo) -> Unit)? = null
    /**
     * Becomes true only when a different provider id is selected, and nothing here sets it back to
     * false.
     */
    private var selectionChanged: Boolean = false
    /**
     * Starts as "default", the same id that listProviderIds puts first, and applyArguments falls
     * back to it when no provider is stored.
     */
    private var providerId: String? = "default"
    @JvmField
    var onApplied: (() -> Unit)? = null
    private val locationSettings = WeatherSettingsUtil()
    /**
     * Set only when applyArguments received "extra_location_id"; it sends applyChanges3 down the
     * per-location path.
     */
    private var hasLocationArgument: Boolean = false

    /**
     * With resetLocationSettings true, resetProvider("forecast") runs on the location settings
     * before providerId is written as the global "forecast" provider.
     */
    private fun applyProviderSettings(resetLocationSettings: Boolean) {
        writeLog("ForecastSettingsViewModel", "applyChanges: resetLocationSettings=$resetLocationSettings")
        if (resetLocationSettings) {
            this.locationSettings.resetProvider("forecast")
        }
        WeatherManager.setProviderId("forecast", this.providerId)
    }

    private fun currentProviderName(): String {
        // A null providerId falls back to the default "forecast" id, and a provider without a name
        // yields an empty string.
        val id = this.providerId ?: WeatherManager.getDefaultProviderId("forecast")
        return WeatherManager.getProviderName(id) ?: ""
    }

    private fun showConfirmation() {
        val alert = AlertInfo()
        // The message names the chosen provider and the city, and the screen receives it through
        // onConfirmDialog.
        alert.message = Strings.format("Do you want to use \"{0}\" for \"{1}\"?", currentProviderName(), locationSettings.cityLocation?.getName())
        this.onConfirmDialog?.invoke(alert)
    }

    /**
     * Drops both callbacks so the cleared view model no longer refers to the screen's handlers.
     */
    override fun onCleared() {
        onConfirmDialog = null
        onApplied = null
    }

    /**
     * Returns true only when the confirmation dialog was requested, so the caller then waits for
     * resetAndApply or applyWithoutReset. It returns false in every other case, including when
     * nothing changed.
     */
    fun applyChanges3(): Boolean {
        logInfo("applyChanges(), selectionChanged=$selectionChanged")
        if (!this.selectionChanged) return false
        if (this.hasLocationArgument) {
            // The per-location path applies the choice at once and reports through onApplied,
            // without touching the global provider.
            this.locationSettings.onForecastProviderSelected(providerId, true)
            this.onApplied?.invoke()
            return false
        }
        // When the selected location already has its own forecast provider, the user is asked
        // first.
        if (this.locationSettings.getProviderId("forecast") != null) {
            showConfirmation()
            return true
        }
        // Sets the global provider without a reset, and onApplied is not invoked on this path.
        applyProviderSettings(false)
        return false
    }

    fun confirmChanges(): Boolean {
        return applyChanges3()
    }

    fun resetAndApply() {
        applyProviderSettings(true)
        this.onApplied?.invoke()
    }

    fun applyWithoutReset() {
        applyProviderSettings(false)
        this.onApplied?.invoke()
    }

    fun onItemSelected2(item: ProviderItem2) {
        val name = item.id
        writeLog("ForecastSettingsViewModel", "onItemSelected() $name")
        // Re-selecting the current id leaves selectionChanged alone, and switching away and back
        // leaves it true.
        val providerChanged = this.providerId != name
        this.providerId = name
        if (providerChanged) {
            this.selectionChanged = true
        }
    }

    @JvmField
    val titleEvent = Event("")

    fun applyArguments(arguments: PropertyBag?) {
        if (arguments != null) {
            if (arguments.containsKey2("extra_location_id")) {
                // A missing string value returns early, leaving the title, providerId and
                // hasLocationArgument unchanged.
                val locationId = arguments.getString("extra_location_id") ?: return
                this.locationSettings.setLocationId(locationId)
                // location reads cityLocation after setLocationId and throws if that is still
                // null.
                this.titleEvent.setValue(Strings.translate("Weather forecast") + " - " + location.getName())
                // The provider is seeded from the location's own "forecast" setting.
                this.providerId = this.locationSettings.getProviderId("forecast") ?: "default"
                this.hasLocationArgument = true
                return
            }
        }
        // Without a location argument, the selected location is loaded and providerId comes from
        // the global setting.
        this.locationSettings.loadSelectedLocation()
        this.titleEvent.setValue(Strings.translate("Weather forecast"))
        this.providerId = WeatherManager.getProviderId("forecast") ?: "default"
    }

    private val selectedProviderId get() = providerId
    
    private val title = Strings.translate("Weather service")

    /**
     * Built once, on first access, so the checked flag reflects providerId at that moment and
     * applyArguments must run before items is read. "nws" is offered only when the selected
     * location resolves to a US city.
     */
    val items by lazy {
        ArrayList<ProviderItem2>().apply {
            val locationManager = YoModel.locationManager
            val selectedKey = locationManager.resolveCityIdOrNull(locationManager.selectedId)
            val isUsa = selectedKey?.let { LocationInfoCollection.get(it).isUsa } ?: false
            val providers = buildProviderItems(isUsa)
            for (providerInfo in providers) {
                val item = ProviderItem2(providerInfo.id, providerInfo.name, providerInfo.description?.toString())
                item.setWeatherItem(WeatherItem())
                item.setChecked(this@ForecastSettingsViewModel.selectedProviderId == providerInfo.id)
                add(item)
            }
        }
    }

    /**
     * Throws IllegalStateException when no city location has been loaded.
     */
    val location: LocationInfo get() = checkNotNull(this.locationSettings.cityLocation)

    companion object {
        // Order is "default", then the debug or the normal list depending on Config.debugMode,
        // then "nws" when requested. For example, providers [a, b] with includeNws true give
        // [default, a, b, nws].
        fun listProviderIds(includeNws: Boolean): List<String> {
            val defaultProviders = WeatherManager.FORECAST_PROVIDERS
            val debugProviders = WeatherManager.DEBUG_FORECAST_PROVIDERS
            val items = mutableListOf<String>()

            val providers = if (Config.debugMode) debugProviders else defaultProviders

            items += "default"
            for (providerId in providers) {
                items += providerId
            }

            if (includeNws) {
                items += "nws"
            }

            return items
        }

        // Index 0 is always "default", so its name is replaced by the translated "Default". Only
        // "foreca-nowcasting" gets a description.
        @JvmStatic
        fun buildProviderItems(includeNws: Boolean) = listProviderIds(includeNws).mapIndexed { i, id ->
            val providerName = WeatherManager.getProviderName(id) ?: ""
            ProviderEntry().apply {
                if (id == "foreca-nowcasting") {
                    description = "By Foreca"
                }
                this.id = id
                this.name = providerName
                if (i == 0) {
                    this.name = Strings.translate("Default")
                }
            }
        }
    }

}
