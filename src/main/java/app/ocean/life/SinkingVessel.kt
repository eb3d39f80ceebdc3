/*
 * Plays a small vessel that rises into view and then sinks, with a sinking sound and a particle
 * splash. The constructor enables sinking and clips the drawing, doAdded builds the splash emitter
 * later on the render thread, and doStageAdded starts the sound. SinkingActor drives each tick: it
 * lifts the content during the first three seconds and requests phase 1 once half the threshold
 * has passed. After that it bobs and tilts the content and slows the vessel until the sinking time
 * runs out.
 */
package app.ocean.life

import app.sound.MediaPlayerSound
import app.core2.nowMillis
import app.ocean.OceanLifePart
import app.ocean.SpriteParticles
import app.util2.Interpolation
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Rectangle
import app.sound.AmbientSound
import app.sound.SoundPoolFactory
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import vessel.VesselBase

class SinkingVessel(
    oceanLife: OceanLifePart, symbolName: String,
    info: VesselBase.Companion.VesselInfo
) : SmallCreature(oceanLife, symbolName, info) {
    /**
     * Volatile because it is assigned on the render thread and read from the behaviour's tick.
     */
    @Volatile
    private lateinit var splash0: SpriteParticles
    private var sinkSound: AmbientSound? = null

    init {
        canSink = true
        // As Iceberg (the Titanic) does, the vessel shows only above its waterline (y 0), so it
        // rises from under the water and goes under as it sinks.
        setClipRect(Rectangle(-width * 8, -height * 8, width * 16, height * 8))
    }

    /**
     * While the vessel is not yet sinking, it is marked as no longer afloat and the sound switches
     * to looping before the phase changes.
     */
    override fun setPhase(value: Int) {
        if (!isSinking) {
            isAfloat = false
            sinkSound?.setLooping(true)
        }
        super.setPhase(value)
    }

    override fun doAdded() {
        super.doAdded()
        // Deferred, so splash0 is not set until the stage runs this callback; doTick skips it
        // until then.
        context.renderer.runOnRenderThread {
            splash0 = SpriteParticles(context.renderer, this).apply {
                this@SinkingVessel.addChild(this)
                emissionRate = 200f
                setSizeScale(1f)
                setRateScale(1f)
                particles.setAngles(0f, 45f)
                particles.alpha = 0.7f
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val context = requireNotNull(landscapeView.context)
        val soundManager = requireNotNull(context.soundManager)
        sinkSound = MediaPlayerSound(soundManager, "sound/yolib/ys_sinking.ogg").apply {
            setLooping(false)
            volume = 0.4f
            play()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        sinkSound?.stop()
    }

    override fun createBehavior(): Behavior = SinkingActor(this)

    class SinkingActor(private val vessel: SinkingVessel) : Behavior(vessel) {
        private var elapsed = 0f
        private var threshold = 1f

        override fun doStart() {
            super.doStart()
            // Taken from the vessel at start; until then it stays 1.
            threshold = vessel.threshold
        }

        override fun doTick(timeMs: Long) {
            elapsed += timeMs * 0.001f
            val time = nowMillis()
            // The vessel's unscaled height; the offsets below are multiplied by it so that motion
            // matches the vessel's size.
            val scale = actor.height / actor.scale

            if (vessel::splash0.isInitialized) vessel.splash0.setCurrentTime(elapsed)

            updateParticles(timeMs, time, scale)

            // the content rises into place during the first three seconds
            val s = Interpolation.smoothstep(min(elapsed / 3.0f, 1f))
            val w = (1f - s).pow(2)
            // The offset is added on every tick, so it accumulates; since w is (1 - s) squared,
            // the amount added shrinks as s approaches 1.
            actor.content.y += w * scale

            if (vessel.isSinking) {
                applySinking(time, scale)
            } else if (elapsed > threshold * 0.5f) {
                vessel.setPhase(1)
            }

            if (vessel.isVisibleOnScreen) {
                val point = Point3(actor.getScreenX(), actor.getScreenY())
                // The screen position becomes a fraction of the viewport, so x 540 in a 1080-wide
                // viewport gives 0.5.
                point.x /= vessel.oceanLife.renderer.viewportWidth.toFloat()
                point.y /= vessel.oceanLife.renderer.viewportHeight.toFloat()
                renderer.renderAt(vessel.oceanLife.view, point, intensity)
            }
        }

        override fun applySinking(time: Long, scale: Float) {
            // the sinking progress follows the sound while it plays
            val sound = vessel.sinkSound
            // Without a playing sound, t is the number of seconds since startTime.
            var t = if (sound?.isPlaying == true ) (requireNotNull(vessel.sinkSound)).position else 0.001f * (time - vessel.startTime)
            // The splash starts once, when t passes 0.8, and only after the render thread has
            // created it.
            if (t > 0.8f && vessel::splash0.isInitialized) {
                val splash = vessel.splash0
                if (!splash.isActive()) {
                    vessel.splash0.start()
                }
            }
            t /= 1.5f
            // A raw t above 3 ends the behaviour; for example, 3.3 becomes 2.2.
            if (t > 2f) {
                finish()
                return
            }
            // Clamped so the motion stops changing at raw t 1.5: at t 1, s is 1, dY is sin(2.5π) *
            // 1.8 = 1.8 and vx is 0.
            t = min(t, 1f)
            val s = sqrt(t)
            val rotationSpeed = 5 * PI
            val dRotation = s * rotationSpeed / 2
            val ddRotation = cos(dRotation) * rotationSpeed * s / 4 + sin(dRotation)
            val dY = sin(PI.toFloat() * s * 2.5f) * t * 1.8f
            actor.content.y += dY * scale
            actor.content.rotation += ddRotation.toFloat() * 0.5f * s
            actor.vx = vessel.directionSign * vessel.speed * (1f - t)
        }
    }

    companion object
}
