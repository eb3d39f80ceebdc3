/*
 * Read-only view of an Android Location; every property reads the wrapped object on each access.
 */
package app.task

import android.location.Location

class LocationFix(val native: Location) {
    val latitude: Double
        get() = native.latitude

    val longitude: Double
        get() = native.longitude

    val accuracy: Float
        get() = native.accuracy

    val altitude: Double
        get() = native.altitude

    val time: Long
        get() = native.time
}
