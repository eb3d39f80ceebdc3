/*
 * Flags of what changed in a location, plus an optional weather delta.
 */
package yo.lib.mp.model.location

import yo.lib.mp.model.location.weather.LocationWeatherDelta

class LocationDelta {
    @JvmField
    var all = false
    @JvmField
    var switched = false
    @JvmField
    var home = false
    @JvmField
    var info = false
    @JvmField
    var weather: LocationWeatherDelta? = null
}
