/*
 * Holds an ecliptic latitude and longitude in radians and rotates them by the fixed obliquity into
 * equatorial coordinates. The result is written into an object the caller passes in, so one buffer
 * can be reused across calls.
 */
package astro.riseset

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class EclipticCoordinates(@JvmField var latitude: Double, @JvmField var longitude: Double) {
	fun toEquatorial(ep: EquatorialCoordinates): EquatorialCoordinates {
		// cosine and sine of the obliquity of the ecliptic
		val cosEps = 0.917482062
		val sinEps = 0.3977771559
		var xPrime: Double
		var yPrime: Double
		var zPrime: Double

		// Zero latitude, which sunPosition always sets, skips the latitude terms; the general
		// branch gives the same values in that case.
		if (latitude == 0.0) {
			val cosLon = cos(longitude)
			val sinLon = sin(longitude)

			xPrime = cosLon
			yPrime = sinLon * cosEps
			zPrime = sinLon * sinEps
		} else {
			val cosLat = cos(latitude)

			xPrime = cosLat * cos(longitude)
			yPrime = cosLat * sin(longitude)
			zPrime = yPrime * sinEps + sin(latitude) * cosEps
			yPrime = yPrime * cosEps - sin(latitude) * sinEps
		}

		var ra = atan2(yPrime, xPrime)
		// atan2 returns (-π, π], so adding 2π keeps right ascension in [0, 2π).
		if (ra < 0) ra += 2 * PI

		val dec = atan2(zPrime, sqrt(xPrime * xPrime + yPrime * yPrime))

		ep.rightAscension = ra
		ep.declination = dec

		return ep
	}
}
