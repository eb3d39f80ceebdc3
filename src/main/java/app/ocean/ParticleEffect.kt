/*
 * Base drawable for particle effects that belong to a landscape actor. A subclass must assign
 * particles before the first render or start. The owner pushes time in through setCurrentTime, and
 * each render steps the system by the time passed since the last render, then draws it tinted by
 * the actor's colour transform at the actor's depth.
 */
package app.ocean

import app.core2.nowMillis
import app.render.GL
import app.render.ParticleSystem
import rs.lib.mp.pixi.ShaderDrawable
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class ParticleEffect(
    private val actor: LandscapeActor
) : ShaderDrawable() {
    lateinit var particles: ParticleSystem
    private var currentTime = 0f
    private var previousTime = 0f
    private var startTime = nowMillis()

    override fun doRender(transform: FloatArray) {
        // For example, a current time of 2.5 after a previous 2.0 steps the system by 0.5.
        val deltaTime = currentTime - previousTime
        previousTime = currentTime
        // No time passes before the system is initialized, so the first visible step does not
        // jump.
        val dt = if (!particles.isInitialized) 0f else deltaTime

        val gl = GL
        val depthEnabled = gl.isEnabled(gl.depthTest)
        val blendEnabled = gl.isEnabled(gl.blend)
        // Depth and blend are restored to their earlier state after the update but before drawing,
        // while face culling stays disabled.
        gl.disable(gl.cullFace)
        gl.disable(gl.blend)
        gl.disable(gl.depthTest)
        particles.update(currentTime, dt)
        particles.transform = transform
        particles.colorTransform = actor.content.requestColorTransform()
        actor.context.updateColorTransform(particles.colorTransform, actor.worldZ)
        if (depthEnabled) gl.enable(gl.depthTest)
        if (blendEnabled) gl.enable(gl.blend)
        particles.render()
    }

    override fun doInit() {
        // no setup required here
    }

    override fun doStageRemoved() {
        // The particle system is freed when the effect leaves the stage.
        particles.dispose()
        super.doStageRemoved()
    }

    fun start() {
        particles.enable()
    }

    fun isActive(): Boolean = particles.isEnabled

    fun setCurrentTime(value: Float) {
        currentTime = value
    }

}
