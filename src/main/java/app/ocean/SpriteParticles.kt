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

    init {
        particles = ParticleSystem(renderer).apply {
            loadProgram(ParticleSystem.Stage.UPDATE, "shaders/particles/update.glsl", emptyMap())
            loadProgram(ParticleSystem.Stage.RENDER, "shaders/particles/render.glsl", emptyMap())
            loadTexture("landscape/share/water/textures/splash.jpg", 12)
            setParticleCount(16)
            // baseSize and baseRate stay 1, so strength and decay equal the scales set later.
            setStrength(baseSize)
            setDecay(baseRate)
            setScale(1.25f)
            setTimeLeft(0.3f)
            setDivisor(2)
        }
    }

    fun setRateScale(value: Float) {
        rateScale = value
        // With base 1, decay equals the scale passed in.
        particles.setDecay(baseRate * rateScale)
    }

    fun setSizeScale(value: Float) {
        sizeScale = value
        particles.setStrength(baseSize * sizeScale)
    }
}
