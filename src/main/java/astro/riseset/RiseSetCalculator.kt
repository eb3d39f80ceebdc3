/*
 * Finds the rise and set of the Sun or Moon within one local day when the object is constructed.
 * It samples the sine of altitude hourly against the event's threshold from EventAltitudes. Each
 * step fits a parabola through three consecutive hourly values and keeps the roots that fall
 * inside the step. Results are hours after local midnight in dRise and dSet, with hasRise and
 * hasSet recording whether each was found. riseMillis, setMillis and the text methods round these
 * hours to minutes.
 */
package astro.riseset

import app.time.IsoDateFormat
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

class RiseSetCalculator(
    earth: GeoLocation,
    gmt: Long,
    timeZone: Double,
    eventId: String
) {
    private var hasRise = false
    private var hasSet = false
    var dRise = 0.0
        private set
    var dSet = 0.0
        private set

    /** The hours of the rise and the set in the day (as dRise and dSet). */
    fun getRiseHours(): Double = dRise

    fun getSetHours(): Double = dSet

    /**
     * Zero when no rise was found in the day.
     */
    val riseMillis: Long
        get() = if (hasRise) toMillis(dRise) else 0L

    private fun formatRise(): String {
        return if (hasRise) toText(dRise)
        else "none"
    }

    val setMillis: Long
        get() = if (hasSet) toMillis(dSet) else 0L

    fun formatSet(): String {
        return if (hasSet) toText(dSet)
        else "none"
    }

    override fun toString(): String {
        return "rise  " + formatRise() + "\nset  " + formatSet()
    }

    /**
     * Returns the sine of the body's altitude at baseJd plus hourOffset hours, from its hour angle
     * and declination; the event threshold is not yet subtracted.
     */
    private fun altitudeAt(eventName: String, baseJd: Double, hourOffset: Int, radLon: Double,
                           cosLat: Double, sinLat: Double): Double {
        val jd = baseJd + hourOffset / 24.0
        val ecPos = EclipticCoordinates(0.0, 0.0)

        // "moonRiseSet" is computed for the Moon; every other event id for the Sun.
        if (eventName == "moonRiseSet")
            Ephemeris.moonPosition(jd, ecPos)
        else
            Ephemeris.sunPosition(jd, ecPos)

        val eqPos = EquatorialCoordinates(0.0, 0.0)
        ecPos.toEquatorial(eqPos)

        val ha = JulianDate.greenwichSiderealTime(jd) + radLon - eqPos.rightAscension

        return (sinLat * sin(eqPos.declination)
                + cosLat * cos(eqPos.declination) * cos(ha))
    }

    init {
        val utcTime = JulianDate(gmt)

        val julianDay = utcTime.julianDay()

        val radLat = AngleUtils.toRadians(earth.latitude)
        val radLon = AngleUtils.toRadians(earth.longitude)

        val cosLat = cos(radLat)
        val sinLat = sin(radLat)

        val tzDays = timeZone / 24.0
        // Local midnight as a day value: with timeZone 2 and julianDay 60000.95, floor(60001.033)
        // - 0.0833 gives 60000.9167.
        val baseJd = floor(julianDay + tzDays) - tzDays

        // Value at hour 0; a positive value means the body is above the threshold.
        var prev = altitudeAt(eventId, baseJd, 0, radLon, cosLat, sinLat) - EventAltitudes.get(eventId)

        hasRise = false
        hasSet = false
        var transitCount: Int
        var solutionOne = 0.0
        var solutionTwo = 0.0

        // Fit a parabola through three hourly altitudes and look for its roots
        var hour = 1
        // hour takes the values 1, 3, ..., 23, and each step covers hour-1 to hour+1, so the last
        // step reaches hour 24. prev carries the end of one step into the next.
        while (hour <= 24) {
            val cur = altitudeAt(eventId, baseJd, hour, radLon, cosLat, sinLat) - EventAltitudes.get(eventId)
            val nxt = altitudeAt(eventId, baseJd, hour + 1, radLon, cosLat, sinLat) - EventAltitudes.get(eventId)

            // With y(-1)=prev, y(0)=cur and y(1)=nxt, the parabola is a x² + b x + cur, and xe, ye
            // is its vertex.
            val a = 0.5 * (nxt + prev) - cur
            val b = 0.5 * (nxt - prev)
            val xe = -b / (2 * a)
            val ye = (a * xe + b) * xe + cur
            val disc = b * b - 4 * a * cur

            if (disc >= 0.0) {
                // Example: prev -0.2, cur 0.05 and nxt 0.2 give a -0.05, b 0.2, disc 0.05 and dx
                // 2.236, so the roots are -0.236 and 4.236. That is one crossing, and because prev
                // is negative it is a rise at hour - 0.236.
                val dx = 0.5 * sqrt(disc) / abs(a)
                val z1 = xe - dx
                val z2 = xe + dx
                transitCount = if (abs(z1) <= 1.0) 1 else 0
                if (abs(z2) <= 1.0) ++transitCount
                // When z1 falls before the step, the root inside the step is z2, so z2 becomes
                // solutionOne.
                if (z1 < -1.0) {
                    solutionTwo = z1
                    solutionOne = z2
                } else {
                    solutionOne = z1
                    solutionTwo = z2
                }
            } else {
                transitCount = 0
            }

            if (transitCount == 1) {
                if (prev < 0.0) {
                    dRise = hour + solutionOne
                    hasRise = true
                } else {
                    dSet = hour + solutionOne
                    hasSet = true
                }
            }

            if (transitCount == 2) {
                // Two crossings with the vertex below the threshold mean the body sets first and
                // rises at the later root.
                if (ye < 0.0) {
                    dRise = hour + solutionTwo
                    dSet = hour + solutionOne
                } else {
                    dRise = hour + solutionOne
                    dSet = hour + solutionTwo
                }
                hasRise = true
                hasSet = true
            }

            prev = nxt
            // The search stops once both are found; a later crossing on the same day is not looked
            // for.
            if (hasRise && hasSet)
                break

            hour += 2
        }
    }

    companion object {
        /**
         * Sets only the hour and minute fields, on a cleared calendar from IsoDateFormat.
         */
        private fun toMillis(clockVal: Double): Long {
            val total = abs(floor(60.0 * clockVal + 0.5) / 60.0 + 1e-5)
            val hrs = total.toInt()
            val mins = (60.0 * (total - hrs)).toInt()
            val myCal = IsoDateFormat.currentCalendar()
            myCal.clear()
            myCal.set(11, hrs)
            myCal.set(12, mins)
            return myCal.timeMillis
        }

        /**
         * Rounds to the nearest minute: 4.764 hours becomes 286 minutes, which is 4 h 46 min. The
         * added 1e-5 keeps an exact minute from truncating to the one below.
         */
        private fun toText(clockVal: Double): String {
            val total = abs(floor(60.0 * clockVal + 0.5) / 60.0 + 1e-5)
            val hrs = total.toInt()
            val mins = (60.0 * (total - hrs)).toInt()
            return (if (hrs < 10) "0$hrs " else "$hrs ") + if (mins < 10) "0$mins" else "" + mins
        }
    }
}
