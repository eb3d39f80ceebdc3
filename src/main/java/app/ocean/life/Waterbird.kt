/*
 * A Light on layer 2 whose physics scale with its size; when added to the stage, it attaches a
 * particle trail sized from its behavior.
 */
package app.ocean.life

import app.ocean.OceanLifePart
import app.ocean.VesselParticles
import kotlin.random.Random
import vessel.VesselBase

class Waterbird(oceanLife: OceanLifePart, symbolName: String, info: VesselBase.Companion.VesselInfo): Light(oceanLife, symbolName, info) {
    init {
        layerIndex = 2
        spriteName = "yolib/duck-08"
        // The scale never drops below 1: size 20 gives 2, so mass is 0.075 and drag is 0.1625.
        val scale = Math.max(info.size / 10f, 1f)
        val scale2 = scale * scale
        mass = .3f / scale2
        drag = .65f / scale2
        wobble = 0.005f / scale
        wobble *= (Random.nextFloat() - 0.5f) * 0.1f + 1.0f
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val renderer = this.stage!!.renderer
        // The particle setup runs on the render thread, and the trail sits 0.45 unscaled widths to
        // the left of the origin.
        renderer.runOnRenderThread ( {
            val v = VesselParticles(this)
            this.addChild(v)
            this.attachParticles(v)
            v.particles.scale = .75f
            v.particles.setAngles(-80f, 10f)
            v.setSizeScale(this.behavior.size / 15)
            v.particles.speed = this.behavior.duration / (v.getSizeScale() * 240)
            v.x = - this.width / this.scale * 0.45f;
            v.y = 0f;
        })
    }
}
