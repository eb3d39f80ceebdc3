package weather.settings

import androidx.lifecycle.ViewModel
import app.state3.AlertInfo
import app.state3.ResultSnapshot
import app.state3.ToggleState
import app.util.UnitValue
import i18n.Strings
import rs.lib.mp.event.EventSignal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.weather.WeatherManager

/**
 * The Weather settings screen: the providers of current weather and forecast (names resolved by
 * WeatherManager), the selected location's own weather settings, the switches of the weather
 * details and the report button. Property and switch ids: 0 current, 1 forecast, 2 water
 * temperature, 3 UV index, 4 rain chance, 5 location. The rows open their screens through
 * navigationEvent with codes 1 (current), 2 (forecast) and 3 (location); handleResult takes the
 * same code back and shows the new choice.
 */
class WeatherSettingsViewModel : ViewModel() {
    @JvmField val currentProviderEvent = EventSignal<PropertyState>()
    @JvmField val forecastProviderEvent = EventSignal<PropertyState>()
    @JvmField val locationProviderEvent = EventSignal<PropertyState>()
    @JvmField val navigationEvent = EventSignal<ResultSnapshot>()
    @JvmField val reportButtonEvent = EventSignal<ToggleState>()
    @JvmField val waterTemperatureEvent = EventSignal<ToggleState>()
    @JvmField val uvIndexEvent = EventSignal<ToggleState>()
    @JvmField val rainChanceEvent = EventSignal<ToggleState>()

    /** Asks about the selected location; the answer comes back through suggestYes or suggestNo. */
    @JvmField var locationConfirmHandler: ((AlertInfo) -> UnitValue?)? = null
    /** Asks for a confirmation; the answer comes back through confirmYes or confirmNo. */
    @JvmField var confirmHandler: ((AlertInfo) -> UnitValue?)? = null

    private val locationSettings = WeatherSettingsUtil()
    private var pendingAlert: AlertInfo? = null

    fun getLocationInfo(): LocationInfo = checkNotNull(locationSettings.cityLocation)

    fun start() {
        locationSettings.loadSelectedLocation()
        updateProperties()
        updateSwitches()
    }

    fun stop() {
        locationConfirmHandler = null
        confirmHandler = null
        pendingAlert = null
    }

    private fun updateProperties() {
        currentProviderEvent.dispatch(providerProperty(0, "current", "Current weather"))
        forecastProviderEvent.dispatch(providerProperty(1, "forecast", "Weather forecast"))
        val location = PropertyState(true, 5, Strings.localize("Location"))
        location.summary = getLocationInfo().getName()
        locationProviderEvent.dispatch(location)
        reportButtonEvent.dispatch(ToggleState(UserWeatherOptions.isReportButtonVisibleForUi, Strings.localize("Report weather")))
    }

    private fun providerProperty(id: Int, requestId: String, title: String): PropertyState {
        val property = PropertyState(true, id, Strings.localize(title))
        property.summary = WeatherManager.getProviderName(requestId, WeatherManager.resolveProviderId(requestId)) ?: ""
        return property
    }

    private fun updateSwitches() {
        for (id in 2..4) {
            val state = ToggleState(isSwitchOn(id), id, Strings.localize(SWITCH_LABELS[id - 2]))
            switchEvent(id).dispatch(state)
        }
    }

    private fun switchEvent(id: Int) = when (id) {
        2 -> waterTemperatureEvent
        3 -> uvIndexEvent
        4 -> rainChanceEvent
        else -> throw IllegalArgumentException("Unknown switch $id")
    }

    /** The switches are on by default; their state is kept in the app's settings. */
    private fun isSwitchOn(id: Int): Boolean = YoModel.settings.getBoolean(SWITCH_KEYS[id - 2], true)

    fun setToggle(isChecked: Boolean, state: ToggleState) {
        YoModel.settings.putBoolean(SWITCH_KEYS[state.priority - 2], isChecked)
        state.visible = isChecked
        switchEvent(state.priority).dispatch(state)
    }

    fun selectProperty(id: Int) {
        val code = when (id) {
            0 -> 1
            1 -> 2
            5 -> 3
            else -> throw IllegalArgumentException("Unknown property $id")
        }
        navigationEvent.dispatch(ResultSnapshot(code))
    }

    /** A screen opened with this code is closed: the providers it may have changed are shown again. */
    fun handleResult(requestCode: Int) {
        locationSettings.loadSelectedLocation()
        updateProperties()
    }

    fun confirm(alert: AlertInfo) {
        pendingAlert = alert
        confirmHandler?.invoke(alert)
    }

    fun suggest(alert: AlertInfo) {
        pendingAlert = alert
        locationConfirmHandler?.invoke(alert)
    }

    private fun answer(yes: Boolean) {
        val alert = pendingAlert ?: return
        pendingAlert = null
        (if (yes) alert.onPositive else alert.onNegative)?.invoke()
    }

    fun confirmYes() = answer(true)
    fun confirmNo() = answer(false)
    fun suggestYes() = answer(true)
    fun suggestNo() = answer(false)

    override fun onCleared() {
        stop()
    }

    companion object {
        private val SWITCH_KEYS = arrayOf("weather.showWaterTemperature", "weather.showUvIndex", "weather.showRainChance")
        private val SWITCH_LABELS = arrayOf("Water temperature", "UV index", "Rain chance")
    }
}
