package physics

import kotlin.math.abs

/**
 * The push of the wind on a hanging thing, growing with the square of the wind speed (m/s) and
 * keeping its sign; [factor] is the force at 10 m/s.
 */
object WindForce {
    private const val REFERENCE_SPEED = 10f

    fun scale(speed: Float, factor: Float): Float = speed * abs(speed) / (REFERENCE_SPEED * REFERENCE_SPEED) * factor
}
