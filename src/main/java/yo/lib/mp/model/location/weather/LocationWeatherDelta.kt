/*
 * Five independent boolean flags, false on creation, exposed to Java as plain fields.
 */
package yo.lib.mp.model.location.weather

class LocationWeatherDelta {
    @JvmField
    var all = false
    @JvmField
    var home = false
    @JvmField
    var current = false
    @JvmField
    var forecast = false
    @JvmField
    var landscape = false
}
