package app.sky

import gradient.ColorStop

/**
 * The overcast veil over the classic sky gradient: grey stops whose alpha follows the overcast
 * transition phase of the weather; null colorStops when the sky is clear.
 */
class Layer(private val model: SkyModel) {
    var colorStops: ArrayList<ColorStop>? = null
        private set

    fun update() {
        val phase = model.momentModel.weather.sky.getOvercastTransitionPhase()
        if (phase.isNaN() || phase <= 0f) {
            colorStops = null
            return
        }
        val alpha = 0.8f * phase
        colorStops = arrayListOf(ColorStop(0x8a9097, 0f, alpha), ColorStop(0xb8bcc0, 255f, alpha))
    }

    fun dispose() {
        colorStops = null
    }
}
