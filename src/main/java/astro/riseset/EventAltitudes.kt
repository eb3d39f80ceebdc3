/*
 * Maps event ids to the sine of the altitude at which the event happens; the map is filled once,
 * on the first lookup.
 */
package astro.riseset

import kotlin.math.sin

object EventAltitudes {
    private val angles = HashMap<String, Double>()
    private var loaded = false

    @JvmStatic
    fun get(eventId: String): Double {
        if (!loaded) {
            fillAngles()
            loaded = true
        }
        val ret = angles[eventId]
        if (ret == null)
            // An unknown event id fails here rather than returning a default.
            throw RuntimeException("value is null, eventId=" + eventId)
        return ret
    }

    // Altitudes in degrees at which each event happens, stored as their sines
    private fun fillAngles() {
        val value = HashMap<String, Double>()
        value["sunRiseSet"] = -50.0 / 60.0
        value["moonRiseSet"] = 8.0 / 60.0
        value["civilianTwilight"] = -6.0
        value["nauticalTwilight"] = -12.0
        value["humanDark"] = 2.0
        value["astronomicalTwilight"] = -18.0

        // Example: civilianTwilight at -6° becomes sin(-0.1047 rad) ≈ -0.1045, the form
        // RiseSetCalculator subtracts from sine altitudes.
        for (key in value.keys) {
            angles[key] = sin(
                AngleUtils.toRadians(
                    value[key]!!
                )
            )
        }
    }
}
