package math

import app.util2.MiscHelper

/**
 * Great-circle distance between two points given as latitude and longitude in degrees.
 */
fun haversineDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    return MiscHelper.haversineDistance(lon1, lat1, lon2, lat2)
}
