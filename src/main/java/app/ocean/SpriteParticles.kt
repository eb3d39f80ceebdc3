/*
 * Particle effect for any landscape actor, built at once with the caller's renderer and base size
 * and rate of 1. emissionRate exposes the base rate, but a new value reaches the particle system
 * only on the next setRateScale call. Like splashes, it runs only after start is called.
 */
package app.ocean

import app.render.ParticleSystem
import rs.lib.mp.pixi.MpPixiRenderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class SpriteParticles(
    renderer: MpPixiRenderer,
    sprite: LandscapeActor
) : ParticleEffect(sprite) {
    private var baseSize = 1f
    private var sizeScale = 1f
    private var baseRate = 1f
    private var rateScale = 1f
    var emissionRate: Float
        get() = baseRate
        set(value) { baseRate = value }

    init {
        particles = ParticleSystem(renderer).apply {
            loadProgram(ParticleSystem.Stage.UPDATE, "shaders/particles/update.glsl", emptySet())
            loadProgram(ParticleSystem.Stage.RENDER, "shaders/particles/render.glsl", emptySet())
            loadTask("landscape/share/water/textures/splash.jpg", 12)
            setTextureSize(16)
            strength = baseSize
            decay = baseRate
            scale = 1.25f
            timeLeft = 0.3f
            divisor = 2
        }
    }

    fun setRateScale(value: Float) {
        rateScale = value
        // With an emission rate of 3 and a rate scale of 2, the decay becomes 6.
        particles.decay = baseRate * rateScale
    }

    fun setSizeScale(value: Float) {
        sizeScale = value
        // The base size stays 1, so the strength equals the size scale.
        particles.strength = baseSize * sizeScale
    }
}
