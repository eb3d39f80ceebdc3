package app.ocean.life

import app.ocean.OceanLifePart
import app.ocean.ParticleEffect
import vessel.VesselBase

/**
 * A light craft or creature of the ocean that rides the waves: mass, drag and wobble set how it
 * bobs; layerIndex, spriteName and flipped how it is drawn; attached particles follow its time.
 */
open class Light(oceanLife: OceanLifePart, symbolName: String, info: VesselBase.Companion.VesselInfo) :
    VesselBase(oceanLife, symbolName, info) {
    var layerIndex = 0
    var spriteName: String? = null
    var mass = 1f
    var drag = 1f
    var wobble = 0f
    var flipped = false
        set(value) {
            field = value
            content.scaleX = if (value) -1f else 1f
        }
    private val particles = ArrayList<ParticleEffect>()

    fun attachParticles(effect: ParticleEffect) {
        particles.add(effect)
    }

    /**
     * Hands the behavior's time, in seconds, to the attached particles.
     */
    fun updateParticles(seconds: Float) {
        for (p in particles) p.setCurrentTime(seconds)
    }
}
