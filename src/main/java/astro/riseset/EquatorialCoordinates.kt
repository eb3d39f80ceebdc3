/*
 * Converts a right ascension and declination in radians to azimuth and altitude in degrees. The
 * observer is a GeoLocation in degrees at a modified Julian day, and the local hour angle comes
 * from Greenwich sidereal time plus east longitude. The result is written into the
 * HorizontalCoordinates passed in and returned.
 */
package astro.riseset

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class EquatorialCoordinates(@JvmField var rightAscension: Double, @JvmField var declination: Double) {
	
	fun toHorizontal(earth: GeoLocation, jd: Double, hp: HorizontalCoordinates): HorizontalCoordinates {
		val gst = JulianDate.greenwichSiderealTime(jd)
		val radLat = AngleUtils.toRadians(earth.latitude)
		val radLon = AngleUtils.toRadians(earth.longitude)

		val cosLat = cos(radLat)
		val sinLat = sin(radLat)

		val lst = gst + radLon
		// Hour angle in radians; it is not wrapped, which the trig functions below tolerate.
		val ha = lst - rightAscension

		val cosHa = cos(ha)
		val cosDec = cos(declination)

		val xPrime = cosHa * cosDec
		val yPrime = sin(ha) * cosDec
		val zPrime = sin(declination)
		val xTwoPrime = xPrime * sinLat - zPrime * cosLat

		val azAngle0 = atan2(yPrime, xTwoPrime)
		val azAngle = if (azAngle0 > PI)
			azAngle0 - PI
		else
			azAngle0 + PI

		val zTwoPrime = xPrime * cosLat + zPrime * sinLat
		// Altitude comes from the rotated vector's vertical component against its horizontal
		// length.
		val angHeight = atan2(zTwoPrime, sqrt(xTwoPrime * xTwoPrime + yPrime * yPrime))

		hp.azAngle = AngleUtils.toDegrees(azAngle)
		hp.angHeight = AngleUtils.toDegrees(angHeight)

		return hp
	}
}
