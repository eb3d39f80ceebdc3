/*
 * Tracks the Sun and Moon for one moment: setTime loads a JulianDate, and compute fills the shared
 * result. The result holds both horizontal positions, the Sun's hour angle, the Moon's lit
 * fraction, whether that fraction grows over the next day, and parallacticAngle. The growth flag
 * and parallacticAngle are computed on the first compute after the day index changes, then reused
 * for the rest of that day. compute reuses the same coordinate buffers and returns the same
 * SolarInfo on every call, so callers must copy any values they need to keep.
 */
package astro.riseset

import app.core2.CrashReporter
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class SolarTracker {

    private val julianClock = JulianDate(0)
    @JvmField
    var result = SolarInfo()
    private var computed = false
    private var visible = false
    private var parallacticAngle = 0.0
    private val eclipticBuf = EclipticCoordinates(0.0, 0.0)
    private val equatorialBuf = EquatorialCoordinates(0.0, 0.0)
    private val horizontalBuf = HorizontalCoordinates(0.0, 0.0)
    private var dayKey = 0

    /**
     * Moves the clock forward one day, which the julianDay formula handles linearly even past a
     * month end. It then restores day and the cache, so the current moment is left unchanged.
     */
    private fun illumination(): Double {
        // compute illumination for the next day
        julianClock.invalidate()
        julianClock.day += 1.0
        val jdNow = julianClock.julianDay()

        val sunPos = EclipticCoordinates(0.0, 0.0)
        Ephemeris.sunPosition(jdNow, sunPos)
        val moonPos = EclipticCoordinates(0.0, 0.0)
        Ephemeris.moonPosition(jdNow, moonPos)
        val phase = sunPos.longitude - moonPos.longitude

        // restore
        julianClock.day += -1.0
        julianClock.invalidate()

        // Lit fraction (1 - cos phase) / 2: a phase of 0 gives 0, and a phase of π gives 1.
        return (1.0 + cos(PI - phase)) / 2.0
    }

    fun horizontalPosition(earthPosition: GeoLocation): HorizontalCoordinates {
        val jdNow = julianClock.julianDay()

        // compute position
        val sunPos = EclipticCoordinates(0.0, 0.0)
        Ephemeris.sunPosition(jdNow, sunPos)
        val eqSun = EquatorialCoordinates(0.0, 0.0)
        sunPos.toEquatorial(eqSun)
        val local = HorizontalCoordinates(0.0, 0.0)
        eqSun.toHorizontal(earthPosition, jdNow, local)
        return local
    }

    fun setTime(gmt: Long) {
        // A zero time is logged and ignored, leaving the previous moment in place.
        if (gmt == 0L) {
            CrashReporter.logException(IllegalStateException("gmt is NaN, skipped"))
            return
        }

        julianClock.setTime(gmt)
        val day = julianClock.dayIndex
        // On the same day, the cached flag and angle are kept even though the time fields have
        // moved.
        if (dayKey == day) return

        dayKey = day
        computed = false
        parallacticAngle = Double.NaN
    }

    fun compute(earthPosition: GeoLocation): SolarInfo {
        // compute sun position
        val jd = julianClock.julianDay()
        Ephemeris.sunPosition(jd, eclipticBuf)
        val sunLongitude = eclipticBuf.longitude
        eclipticBuf.toEquatorial(equatorialBuf)
        equatorialBuf.toHorizontal(earthPosition, jd, horizontalBuf)

        result.sunPosition.azAngle = horizontalBuf.azAngle
        result.sunPosition.angHeight = horizontalBuf.angHeight

        val sunRa = equatorialBuf.rightAscension
        val sunDec = equatorialBuf.declination
        // The Sun's hour angle in degrees, not wrapped to any range.
        result.astro.hourAngle = (JulianDate.greenwichSiderealTime(jd) + AngleUtils.toRadians(earthPosition.longitude) - sunRa) / PI * 180

        // compute moon position
        Ephemeris.moonPosition(jd, eclipticBuf)
        // The Moon values have now overwritten eclipticBuf and equatorialBuf, which is why sunRa,
        // sunDec and sunLongitude were saved first.
        val moonLongitude = eclipticBuf.longitude
        eclipticBuf.toEquatorial(equatorialBuf)
        equatorialBuf.toHorizontal(earthPosition, jd, horizontalBuf)
        result.moonPosition.azAngle = horizontalBuf.azAngle
        result.moonPosition.angHeight = horizontalBuf.angHeight

        val moonRa = equatorialBuf.rightAscension
        val moonDec = equatorialBuf.declination

        // compute illumination
        val phase = sunLongitude - moonLongitude
        val illumination = (1.0 + cos(PI - phase)) / 2.0

        if (!computed) {
            computed = true
            // True when the lit fraction one day later exceeds the current one.
            visible = this.illumination() > illumination
        }

        // NaN, set by setTime on a day change, marks the angle for recomputation.
        if (parallacticAngle.isNaN()) {
            val delRaRad = sunRa - moonRa
            parallacticAngle = (atan2(cos(sunDec) * sin(delRaRad),
                sin(sunDec) * cos(moonDec) - cos(sunDec) * sin(moonDec) * cos(moonRa - sunRa))
                    / PI * 180)
        }

        result.illumination = illumination
        result.visible = visible
        result.parallacticAngle = parallacticAngle

        return result
    }
}
