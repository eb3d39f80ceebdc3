/*
 * Edits the weather provider and station settings of one location resolved through the location
 * manager, and reports its coordinates and whether it is night there. setLocationId or
 * loadSelectedLocation must run first; until then cityLocation is null and the setters do nothing.
 * Each setter writes to cityLocation and applies it only when asked, while applyChanges and the
 * apply flags also invalidate and apply the location manager.
 */
package weather.settings

import app.core2.logDebug
import app.geo.GeoPoint
import astro.riseset.SolarTracker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

class WeatherSettingsUtil {
    private var selectedLocationId: String? = null
    var cityLocation: LocationInfo? = null
        private set
    var stationLocation: LocationInfo? = null
        private set

    fun loadSelectedLocation() {
        setLocationId(getLocationManager().selectedId)
    }

    /**
     * cityLocation is replaced only when a city id resolves, so a failed lookup keeps the previous
     * city; stationLocation instead throws when resolveId returns null.
     */
    fun setLocationId(locationId: String) {
        selectedLocationId = locationId
        getLocationManager().resolveCityIdOrNull(locationId)?.let { cityId ->
            cityLocation = LocationInfoCollection.get(cityId)
        }
        stationLocation = getLocationManager().resolveId(locationId)?.let { cityId ->
            LocationInfoCollection.get(cityId)
        } ?: error("Required value was null.")
    }

    /**
     * Night means the sun's elevation is below zero at that time and place; the lazily created
     * tracker is reused across calls.
     */
    fun isNightAt(time: Long, locationInfo: LocationInfo): Boolean {
        calculator.setTime(time)
        return calculator.horizontalPosition(locationInfo.earthPosition).elevation < 0
    }

    fun getProviderId(requestId: String) = cityLocation?.getProviderId(requestId)

    /**
     * Clears the provider for the given request kind and, for "current", the stored station as
     * well. The location is applied at once, but the manager is not invalidated.
     */
    fun resetProvider(request: String) {
        val c = cityLocation
        if (c != null) {
            c.setProviderId(request, null)
            if (request == "current") {
                c.setStationInfo(null)
            }
            c.apply()
        }
    }

    fun applyChanges() {
        if (cityLocation != null) {
            cityLocation!!.apply()
        }
        getLocationManager().invalidate()
        getLocationManager().apply()
    }


    /**
     * With geolocation on and the id "#home", the geolocation fix is used; otherwise the city
     * position is used; with neither, the point is 0,0.
     */
    fun getLocationCoordinates(): GeoPoint {
        var lat = 0.0
        var lon = 0.0
        val location = cityLocation

        if (
                getLocationManager().isGeoLocationEnabled &&
                selectedLocationId == "#home"
            ) {
            val geoInfo = getLocationManager().geoLocationInfo
            lat = geoInfo.latitude
            lon = geoInfo.longitude
        } else if (location != null) {
            lat = location.earthPosition.latitude
            lon = location.earthPosition.longitude
        }
        return GeoPoint(lat, lon)
    }

    /**
     * Sets the current provider and station together; the manager is not invalidated here, even
     * when apply is true.
     */
    fun onStationSelected(providerId: String?, info: StationInfo?, apply: Boolean) {
        logDebug("WeatherSettingsUtil", "onStationSelected: providerId=$providerId, st=$info, apply=$apply")
        val location = cityLocation
        if (location != null) {
            location.setProviderId("current", providerId)
            location.setStationInfo(info)
            if (apply) {
                location.apply()
            }
        }
    }

    /**
     * "default" and the empty string both mean no override and are stored as null. resetStation
     * clears any stored station. With apply, the location is applied first and the manager after
     * it.
     */
    fun onCurrentProviderSelected(inputProviderId: String, resetStation: Boolean, apply: Boolean) {
        var providerId: String? = inputProviderId
        if ((providerId == "default") || (providerId == "")) {
            providerId = null
        }
        logDebug("WeatherSettingsUtil", "onCurrentProviderSelected: ${providerId}, apply=$apply")
        var location = cityLocation
        if (location != null) {
            location.setProviderId("current", providerId)
            if (resetStation) {
                location.setStationInfo(null)
            }
            if (apply) {
                location.apply()
            }
        }
        if (apply) {
            getLocationManager().invalidate()
            getLocationManager().apply()
        }
    }

    /**
     * "default" and "" map to null as for the current provider, but the log shows the raw input.
     */
    fun onForecastProviderSelected(inputProviderId: String?, apply: Boolean) {
        var providerId: String? = inputProviderId
        logDebug("WeatherSettingsUtil", "onForecastProviderSelected: ${providerId}, apply=$apply")
        if ((providerId == "default") || (providerId == "")) {
            providerId = null
        }
        val location = cityLocation
        if (location != null) {
            location.setProviderId("forecast", providerId)
            if (apply) {
                location.apply()
            }
        }
        if (apply) {
            getLocationManager().invalidate()
            getLocationManager().apply()
        }
    }

    /**
     * Without a stored forecast provider, the default resolved by WeatherManager is named; a
     * missing name becomes "".
     */
    fun getForecastProviderName(): String {
        val providerId = getProviderId("forecast")
        return WeatherManager.getProviderName("forecast", providerId ?: WeatherManager.resolveProviderId("forecast")) ?: ""
    }

    private val calculator: SolarTracker by lazy {SolarTracker() }

    private fun getLocationManager() = YoModel.locationManager
    companion object {

    }
}
