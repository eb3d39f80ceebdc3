package environment

import kotlin.math.exp

/** How much of the light of a thing the fog covers at a distance. */
object FogModel {
    /** Distance in meters over which the fog covers about 63% of the light. */
    const val FOG_DISTANCE = 3000f

    /** Share 0..1 of the fog in front of a thing at [distance] meters. */
    @JvmStatic
    fun evaluate(distance: Float): Float = 1f - exp(-distance / FOG_DISTANCE)
}
