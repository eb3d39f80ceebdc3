/*
 * A Light whose setup depends on info.count. Below 100 it sits on layer 3, flipped, with mass,
 * drag and jittered wobble derived from its size. Otherwise it sits on layer 4, unflipped, and
 * keeps the inherited physics. Each tick adds a wind drift to its own speed, and its behavior
 * starts when it is added to the stage.
 */
package app.ocean.life

import app.ocean.OceanLifePart
import app.util2.Interpolation
import rs.lib.mp.event.DeltaEvent
import kotlin.random.Random
import vessel.VesselBase

open class SmallCreature(oceanLife: OceanLifePart, symbolName: String, info: VesselBase.Companion.VesselInfo): Light(oceanLife, symbolName, info) {
    init {
        if (info.count < 100) {
            layerIndex = 3
            flipped = true
            val minSize = info.size
            val scale = Interpolation.clamp(minSize / 14f, 1f, 1.6f)
            val scale2 = scale * scale
            mass = .2f / scale2
            drag = .7f / scale2
            wobble = 0.003f / scale.toFloat()
            wobble *= (Random.nextFloat() - 0.5f) * 0.1f + 1.0f
        } else {
            layerIndex = 4
            flipped = false
        }

    }
    override fun onTick(e: DeltaEvent) {
        val ocean = this.context
        val speed = ocean.windSpeed * 3.6f
        // The wind factor is 3.6 × 1.5 × 0.2 ≈ 1.08, so wind 5 adds about 5.4 to vx.
        this.vx = this.speed * directionSign + speed * 1.5000001f * 0.2f
    }

    override fun doStageAdded() {
        super.doStageAdded()
        this.behavior.start()
    }
}
