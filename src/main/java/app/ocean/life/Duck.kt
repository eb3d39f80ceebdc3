/*
 * A floating duck sprite that keeps to the wind's direction. Whenever the wind speed is above a
 * tiny threshold, it faces downwind when added to the stage and on every tick. When spawned
 * offscreen in such wind, it appears at the upwind edge. Its init derives mass, drag and a
 * jittered wobble from the vessel info size. The companion helpers adjust the spawn frequency and
 * the wave scale from the wind speed.
 */
package app.ocean.life

import app.ocean.OceanLifePart
import app.util2.Interpolation
import landscape.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import water.WaterLayer
import kotlin.random.Random
import vessel.VesselBase

class Duck(oceanLife: OceanLifePart, symbolName: String, info: VesselBase.Companion.VesselInfo): Light(oceanLife, symbolName, info) {
    init {
        layerIndex = 3
        spriteName = "yolib/duck-08"
        val minSize = info.size
        // Size 14 or below gives scale 1, and 22.4 or above gives 1.6; size 21, for example, gives
        // 1.5, so mass is 0.05/2.25 ≈ 0.022 and drag is 0.6/2.25 ≈ 0.27.
        val scale = Interpolation.clamp(minSize / 14f, 1f, 1.6f)
        val scale2 = scale * scale
        mass = .05f / scale2
        drag = .6f / scale2
        wobble = 0.003f / scale.toFloat()
        // The wobble is jittered by up to ±5%, so ducks of the same size do not sway in step.
        wobble *= (Random.nextFloat() - 0.5f) * 0.1f + 1.0f
    }

    private fun turnAround() {
        val windSpeed = this.context.windSpeed
        val speedAbs = Math.abs(windSpeed)
        // Near-zero wind leaves the direction and vx untouched.
        if (speedAbs > 0.000001f) {
            // Negative wind maps to direction 1, otherwise 2; vx grows with the wind squared, so
            // wind 5 gives 1 + 25 × 0.02 = 1.5 times the base speed.
            this.direction = if (windSpeed < 0) 1 else 2
            this.vx = Math.abs(this.speed) * (1 + speedAbs * speedAbs * 0.02f) * this.directionSign
        }
    }

    override fun applyMode(mode: VesselBase.Companion.SpawnMode) {
        val windSpeed = context.windSpeed
        val speedAbs = Math.abs(windSpeed)
        if ((mode === VesselBase.Companion.SpawnMode.OFFSCREEN_INSTANT || mode === VesselBase.Companion.SpawnMode.OFFSCREEN_DELAYED) && speedAbs > 0.000001f) {
            this.direction = if (windSpeed < 0) 1 else 2
            // Direction 2 starts at screen x 0 and direction 1 at the landscape width, and each is
            // then pushed half a width further out.
            if (this.direction == 2) {
                this.setScreenX(0f)
                this.worldX -= width / 2
            } else {
                this.setScreenX(this.landscapeView.landscape.getWidth().toFloat())
                this.worldX += width / 2
            }
        } else {
            super.applyMode(mode)
        }
    }
    override fun doStageAdded() {
        super.doStageAdded()
        turnAround()
    }
    override fun onTick(e: DeltaEvent) {
        turnAround()
    }

    companion object {
        /**
         * Sails need wind: below wind 2 sailing vessels come half as often.
         */
        fun adjustFrequency(context: LandscapeContext, frequency: Float): Float =
            if (Math.abs(context.windSpeed) < 2f) frequency * 2 else frequency

        fun computeScale(context: LandscapeContext, waveScale: Float): Float {
            val windSpeed = context.windSpeed
            // Stronger wind shrinks the scale: the normalized wind times 3, plus 1, is the
            // divisor, so a normalized value of 1 gives a quarter of waveScale.
            return waveScale / (WaterLayer.normalize(Math.abs(windSpeed)) * 3 + 1)
        }
    }
}
