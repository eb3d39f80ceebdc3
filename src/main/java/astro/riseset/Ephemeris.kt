/*
 * Computes low-precision Sun and Moon ecliptic positions from a modified Julian day, as produced
 * by JulianDate.julianDay. Both public methods fill and return the EclipticCoordinates passed in,
 * with angles in radians, and the Sun's latitude is always zero. Each series turns time into units
 * of 36525 days counted from day 51544.5. It expresses linear terms as fractions of a turn, then
 * adds periodic corrections.
 */
package astro.riseset

import kotlin.math.PI
import kotlin.math.sin

object Ephemeris {
    private fun sunLongitude(jd: Double): Double {
        val ct = (jd - 51544.5) / 36525.0
        val g = AngleUtils.fractionalPart(0.993133 + 99.997361 * ct) * 2 * PI
        // The correction sum is in arcseconds, so dividing by 1296000 adds it as a fraction of a
        // turn before fractionalPart wraps the total to a magnitude below one.
        return 2 * PI * AngleUtils.fractionalPart(
            0.7859453 + g / (2 * PI) + (6893.0 * sin(g) + 72.0 * sin(
            2 * g
        ) + 6191.2 * ct) / 1296.0E3
        )
    }

    // Perturbation terms are in arcseconds: 1296000 per full circle, 206264.8062 per radian
    @JvmStatic
    fun moonPosition(t: Double, moon: EclipticCoordinates): EclipticCoordinates {
        // Each argument is a fraction of a turn. All but lm are scaled to radians here; lm stays a
        // fraction because slo adds the longitude correction to it before scaling.
        val ct = (t - 51544.5) / 36525.0
        val lm = AngleUtils.fractionalPart(1336.855225 * ct + 0.606433)
        val ls = AngleUtils.fractionalPart(1325.55241 * ct + 0.374897) * 2 * PI
        val sunElongation = AngleUtils.fractionalPart(99.997361 * ct + 0.993133) * 2 * PI
        val moonElongation = AngleUtils.fractionalPart(1236.853086 * ct + 0.827361) * 2 * PI
        val dm = AngleUtils.fractionalPart(ct * 1342.227825 + 0.259086) * 2 * PI
        val sinSun = sin(sunElongation)
        val twoDm = 2 * dm
        val df = 2 * moonElongation
        val twoLs = 2 * ls
        val dmTerm = 412 * sin(twoDm)
        val lsPlusSun = ls + sunElongation
        // Longitude perturbation in arcseconds: each coefficient multiplies the sine of a
        // combination of the angles above.
        val alo = (22640 * sin(ls) - 4586 * sin(ls - df) + 2370 * sin(df)
                + 769 * sin(twoLs) - 668 * sinSun
                - dmTerm - 212 * sin(twoLs - df)
                - 206 * sin(lsPlusSun - df) + 192 * sin(ls + df)
                - 165 * sin(sunElongation - df) - 125 * sin(moonElongation)
                - 110 * sin(lsPlusSun) + 148 * sin(ls - sunElongation)
                - 55 * sin(twoDm - df))
        val dmMinusDf = dm - df
        val latitudeTerms = (-526 * sin(dmMinusDf) + 44 * sin(ls + dmMinusDf)
                - 31 * sin(dmMinusDf - ls) - 23 * sin(sunElongation + dmMinusDf)
                + 11 * sin(dmMinusDf - sunElongation) - 25 * sin(dm - twoLs) + 21 * sin(dm - ls))
        // Example: lm 0.25 and alo 32400 arcseconds give 0.25 + 0.025 = 0.275 of a turn, about
        // 1.728 rad.
        val slo = AngleUtils.fractionalPart(lm + alo / 1296000.0) * 2 * PI
        // The main latitude term is the sine of dm shifted by a correction converted to radians,
        // in arcseconds. latitudeTerms is added to it, and the whole sum is converted to radians.
        moon.latitude = (sin(dm + (dmTerm + alo + 541 * sinSun) / 206264.8062) * 18520.0 + latitudeTerms) / 206264.8062
        moon.longitude = slo
        return moon
    }

    @JvmStatic
    fun sunPosition(jd: Double, sun: EclipticCoordinates): EclipticCoordinates {
        // Zero latitude lets toEquatorial take its shortcut branch.
        sun.latitude = 0.0
        sun.longitude = sunLongitude(jd)
        return sun
    }
}
