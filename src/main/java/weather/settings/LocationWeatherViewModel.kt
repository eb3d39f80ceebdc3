/*
 * Shows two rows for the selected location, current weather and forecast, and turns a tap on a row
 * into a result code plus the location id. The constructor loads the selected location. refresh or
 * onLocationChanged rebuild the rows and publish them through items. openItem hands a
 * ResultSnapshot to onActivityOpen, which must be assigned before the first tap.
 */
package weather.settings

import app.state3.ResultSnapshot
import androidx.lifecycle.ViewModel
import app.util2.PropertyBag
import i18n.Strings
import rs.lib.mp.event.ObservableValue as Event
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import yo.lib.mp.model.weather.WeatherManager

class LocationWeatherViewModel : ViewModel() {
    /**
     * Calling openItem before this is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var onActivityOpen: (ResultSnapshot) -> Unit
    val items = Event<List<PropertyState>>(emptyList())
    val title = Event("YoWindow")
    
    private val locationSettings = WeatherSettingsUtil()
    
    init {
        this.locationSettings.loadSelectedLocation()
    }

    override fun onCleared() {
        disposeEvents()
    }
    
    /**
     * Shared by onCleared and release, so it can run twice.
     */
    private fun disposeEvents() {
        this.items.removeAll()
        this.title.removeAll()
    }

    val stationInfo: StationInfo? get() = this.location.getStationInfo()

    private fun updateItems() {
        val items = mutableListOf<PropertyState>()

        var item = PropertyState(true, 0, Strings.translate("Current weather"))
        val stationInfo = this.stationInfo
        // Without a station, the row shows a provider name, taken from the location's own
        // "current" id or else the resolved one. With a station, it shows a station summary.
        item.value =
            when (stationInfo) {
                null -> {
                    val requestProviderId = this.location.getProviderId("current")
                    WeatherManager.getProviderName("current", requestProviderId ?: WeatherManager.resolveProviderId("current")) ?: ""
                }
                else -> StationsInfoSummaryUtil.buildStationSummary(stationInfo)
            }

        items.add(item)

        item = PropertyState(true, 1, Strings.translate("Weather forecast"))
        item.value = this.locationSettings.getForecastProviderName()
        items.add(item)

        this.items.setValue(items)
    }

    fun refresh() {
        updateItems()
    }

    /**
     * Row 0 maps to result code 1 and row 1 to result code 2; any other index throws.
     */
    fun openItem(index: Int) {
        val resultCode: Int
        when (index) {
            0 -> {
                resultCode = 1
            }
            1 -> {
                resultCode = 2
            }
            else -> {
                throw IllegalArgumentException("Unknown item $index")
            }
        }
        val arguments = PropertyBag()
        arguments.putString("extra_location_id", this.location.id)
        this.onActivityOpen(ResultSnapshot(resultCode, arguments))
    }

    private val location: LocationInfo get() = checkNotNull(this.locationSettings.cityLocation)

    fun release() {
        disposeEvents()
    }

    fun onLocationChanged() {
        // A null name shows an empty title.
        this.title.setValue(this.location.getName() ?: "")
        updateItems()
    }
}
