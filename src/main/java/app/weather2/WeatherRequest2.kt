/*
 * Holds one weather request and converts it to and from WorkManager Data under fixed string keys,
 * so it can travel as worker input; toBundle and fromBundle must use the same keys.
 */
package app.weather2

import androidx.work.Data

class WeatherRequest2 {

    var weather: String = ""
    var holdForMs: Long = 0
    var locationId: String? = null
    var utcObserved: Long = 0
    var lat: Double = 0.0
    var lon: Double = 0.0
    var altitude: Double = 0.0
    var accuracy: Float = Float.NaN

    fun toBundle(): Data {
        val bundle = Data.Builder()
                .putString("weather", weather)
                .putLong("utc_observed", utcObserved)
                .putDouble("lat", lat)
                .putDouble("lon", lon)
                .putDouble("altitude", altitude)
                .putFloat("accuracy", accuracy)
                .putLong("holdFor", holdForMs)
        // locationId is written only when set, so fromBundle reads it back as null when it was
        // absent.
        locationId?.let {
            bundle.putString("locationId", it)
        }
        return bundle.build()
    }


    companion object {
        fun fromBundle(bundle: Data): WeatherRequest2 {
            val request = WeatherRequest2()
            // Missing keys fall back to an empty weather string and to zero for every number,
            // accuracy included.
            request.weather = bundle.getString("weather") ?: ""
            request.holdForMs = bundle.getLong("holdFor", 0L)
            request.utcObserved = bundle.getLong("utc_observed", 0L)
            request.lat = bundle.getDouble("lat", 0.0)
            request.lon = bundle.getDouble("lon", 0.0)
            request.altitude = bundle.getDouble("altitude", 0.0)
            request.accuracy = bundle.getFloat("accuracy", 0f)
            request.locationId = bundle.getString("locationId")
            return request
        }
    }
}
