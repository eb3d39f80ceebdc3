/*
 * Immutable latitude and longitude in degrees, as the converters that call toRadians on them
 * expect. NaN in either value prints as Missing, and copy returns an equal new instance.
 */
package astro.riseset

class GeoLocation(val latitude: Double, val longitude: Double) {
    constructor(latitude: Float, longitude: Float) : this(latitude.toDouble(), longitude.toDouble())

    override fun toString(): String {
        return if (latitude.isNaN() || longitude.isNaN())
            "Missing"
        else
            "(lat=" + latitude + ", lon=" + longitude + ")"
    }

    fun copy(): GeoLocation {
        return GeoLocation(latitude, longitude)
    }
}
