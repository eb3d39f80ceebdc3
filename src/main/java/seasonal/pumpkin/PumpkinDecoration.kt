/*
 * Places a PumpkinActor only on days where notable date 1 is set, holiday decoration is enabled
 * and the season id is not winter. Each time it becomes visible, a fresh actor is built,
 * positioned, and given a random scale and turn. The actor is disposed when visibility ends or the
 * part is detached.
 */
package seasonal.pumpkin

import landscape.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.PI
import rs.lib.mp.pixi.getDistance
import rs.lib.mp.pixi.setDistance

class PumpkinDecoration(distance: Float, name: String? = "pumpkin", id: String? = null) : LandscapePart(name, id) {
    private lateinit var pumpkin: PumpkinActor
    var worldX = 100f
    var worldY = 100f
    var scaleVariance = 0f
    var scale = 1f
    /**
     * This flag lets show and hide run only on a change, so hidePumpkin runs only after
     * showPumpkin.
     */
    private var shown = false
    private var rotation = Float.NaN

    init {
        this.distance = distance
        parallaxDistance = distance
    }

    private fun showPumpkin() {
        pumpkin = PumpkinActor(view)
        pumpkin.distance = distance
        val vectorScale = this.vectorScale
        pumpkin.worldX = vectorScale * worldX
        pumpkin.worldY = vectorScale * worldY
        // For example, with scaleVariance 0.2 and both vectorScale and scale at 1, the result
        // lands between 0.8 and 1.2.
        pumpkin.scale = (vectorScale * (1 + scaleVariance * (random.RandomSource.Default.nextDouble() - 0.5) * 2) * scale).toFloat()
        var rotation = rotation
        // A NaN rotation draws a new tilt within ±10 degrees (±π/18 radians) on every show, and it
        // is not written back to the field.
        if (rotation.isNaN()) rotation = ((random.RandomSource.Default.nextDouble() - 0.5) * 10 * 2 * PI / 180).toFloat()
        pumpkin.rotation = rotation
        container.addChild(pumpkin)
    }

    private fun hidePumpkin() {
        container.removeChild(pumpkin)
        pumpkin.dispose()
    }

    private fun updateVisibility() {
        val m = context.getDay()
        val halloweenWillTakePlace = m.seasonId != "winter"
        val visible = m.isNotableDate(1) && context.isHolidayDecorationEnabled() && halloweenWillTakePlace
        if (shown == visible) return
        shown = visible
        if (visible) {
            showPumpkin()
        } else {
            hidePumpkin()
        }
    }

    override fun doAttach() {
        updateVisibility()
    }

    override fun doDetach() {
        if (shown) {
            shown = false
            hidePumpkin()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.day) updateVisibility()
    }
}
