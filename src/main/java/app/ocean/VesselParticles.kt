/*
 * Particle effect for a vessel, created with a base size of 100 and a fixed rate of 1. It is
 * enabled at construction, so unlike the other effects it needs no start call. Its size scale can
 * be changed and read back.
 */
package app.ocean

import vessel.VesselBase as Vessel
import app.render.ParticleSystem

class VesselParticles(
    private val vessel: Vessel
) : ParticleEffect(vessel) {
    private var baseSize = 1f
    private var sizeScale = 1f
    private var baseRate = 1f

    init {
        val renderer = vessel.oceanLife.renderer
        baseSize = 100f
        baseRate = 1f
        particles = ParticleSystem(renderer).apply {
            loadProgram(ParticleSystem.Stage.UPDATE, "shaders/particles/update.glsl", emptySet())
            loadProgram(ParticleSystem.Stage.RENDER, "shaders/particles/render.glsl", emptySet())
            loadTask("landscape/share/water/textures/splash.jpg", 12)
            setTextureSize(16)
            strength = baseSize
            decay = baseRate
            scale = 1.2f
            divisor = 2
            // The system is enabled here, so isActive is true right after construction.
            enable()
        }
    }

    fun setSizeScale(value: Float) {
        sizeScale = value
        // For example, a size scale of 0.5 gives a strength of 50.
        particles.strength = baseSize * sizeScale
    }

    fun getSizeScale(): Float = sizeScale
}
