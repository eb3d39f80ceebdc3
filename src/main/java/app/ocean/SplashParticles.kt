/*
 * Splash particles for an animal actor. Their emission rate is inversely proportional to the
 * animal's scale, and size and rate can be scaled afterwards. The particle system is created on
 * the render thread, and the effect only runs after start is called.
 */
package app.ocean

import app.render.ParticleSystem

class SplashParticles(
    animal: AnimalActor
) : ParticleEffect(animal) {
    private var baseSize = 1f
    private var sizeScale = 1f
    private var baseRate = 1f
    private var rateScale = 1f

    init {
        val renderer = animal.oceanLife.renderer
        baseSize = 250f
        // For example, an animal of scale 2 gets a base rate of 5.
        baseRate = 10f /  animal.scale
        // particles is assigned only once this block has run on the render thread, and the setters
        // and rendering need it assigned before they are used.
        renderer.runOnRenderThread {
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
    }

    fun setRateScale(value: Float) {
        rateScale = value
        // The rate scale multiplies the base rate, so a base of 5 with a scale of 2 gives a decay
        // of 10.
        particles.decay = baseRate * rateScale
    }

    fun setSizeScale(value: Float) {
        sizeScale = value
        // For example, a size scale of 0.5 gives a strength of 250 × 0.5 = 125.
        particles.strength = baseSize * sizeScale
    }
}
