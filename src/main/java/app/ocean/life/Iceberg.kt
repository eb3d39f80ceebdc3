/*
 * An iceberg creature built from front and back halves, each with a body sprite and a light sprite
 * looked up by name; init throws if any of them is missing. updateLight tints both bodies for the
 * creature's depth and shows the lights only at night. IcebergBehavior saves the back half's
 * starting positions and may play a one-shot ambient sound. While the vessel is not busy, each
 * tick watches the distance to the linked iceberg Light. When the two come close, it sets both
 * states to 1, reverses and slows the iceberg and fades the sound. From then on, each tick also
 * runs the scripted tilt, split and sink animation. The iceberg field must be assigned before the
 * first tick that is not busy, or the lateinit access throws.
 */
package app.ocean.life

import app.core2.nowMillis
import app.ocean.OceanLandscape
import app.ocean.OceanLifePart
import app.render.Vector2
import app.util2.Interpolation
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureSprite
import app.sound.AmbientSound
import app.sound.SoundPoolFactory
import kotlin.math.cos
import kotlin.math.sin

import vessel.VesselBase

class Iceberg(oceanLife: OceanLifePart, symbolName: String, info: VesselBase.Companion.VesselInfo): SmallCreature(oceanLife, symbolName, info) {
    private val bodies: Array<TextureSprite>
    private var lights: Array<TextureSprite>
    lateinit var iceberg: Light
    init {
        val content = this.content as DisplayObjectContainer
        val front = content.getChildByNameOrNull("front") as DisplayObjectContainer?
            ?: throw IllegalStateException("Required value was null.")
        val back = content.getChildByNameOrNull("back") as DisplayObjectContainer?
            ?: throw IllegalStateException("Required value was null.")
        this.bodies = arrayOf(
            front.getChildByNameOrNull("body") as TextureSprite? ?: throw IllegalStateException("Required value was null."),
            back.getChildByNameOrNull("body") as TextureSprite? ?: throw IllegalStateException("Required value was null."))
        this.lights = arrayOf(
            front.getChildByNameOrNull("light") as TextureSprite? ?: throw IllegalStateException("Required value was null."),
            back.getChildByNameOrNull("light") as TextureSprite? ?: throw IllegalStateException("Required value was null."))
        // The width is widened before the clip rectangle is built, so the clip spans 16 widths
        // centred on x 0 and reaches 8 heights above the waterline.
        width *= 1.9f
        // As AnimalActor clips its sprite, the vessel shows only above its waterline (y 0), so the
        // halves that updateFrame tips and drops go under the water.
        setClipRect(Rectangle(-width * 8, -height * 8, width * 16, height * 8))
    }

    override fun updateLight() {
        // Index 0 is the front half and index 1 the back half, matching the arrays built in init.
        for (i in 0..1) {
            this.context.fillColorTransform(bodies[i].requestColorTransform(), this.worldZ)
            bodies[i].applyColorTransform()
            lights[i].isVisible = this.context.isNight
        }
    }

    override fun createBehavior(): Behavior {
        return IcebergBehavior(this)
    }

    class IcebergBehavior(private val vessel:Iceberg): Behavior(vessel) {
        private lateinit var backInitPos: Vector2
        private lateinit var backLightsInitPos: Vector2
        private var sound: AmbientSound? = null
        override fun doFinish() {
            super.doFinish()
            this.sound?.stop()
        }

        override fun doStart() {
            super.doStart()
            // The back half's start positions are saved because updateFrame rebuilds its position
            // every frame from these bases, not from where it currently is.
            this.backInitPos = Vector2(this.vessel.bodies[1].x, this.vessel.bodies[1].y);
            this.backLightsInitPos = Vector2(this.vessel.lights[1].x, this.vessel.lights[1].y);

            val soundPath = (this.vessel.oceanLife.landscape as OceanLandscape).soundFile?.path
            if (soundPath != null) {
                // Creatures deeper than worldZ 760 get volume 0.1 and nearer ones 0.25; the volume
                // is doubled when set, giving 0.2 or 0.5.
                val volume = if (this.vessel.worldZ > 760.0f) 0.1f else 0.25f
                val lv = this.vessel.landscapeView
                val soundManager = lv.context?.soundManager
                    ?: throw IllegalStateException("Required value was null.")
                val sound = SoundPoolFactory.createAmbientSound(soundManager, soundPath)
                sound.setLooping(false)
                sound.volume = volume * 2.0f
                sound.play()
                this.sound = sound
            }
        }
        override fun doTick(deltaTime: Long) {
            val time = nowMillis()
            val h = actor.height / actor.scale
            this.updateBody(deltaTime, time, h)
            if (vessel.isBusy()) {
                this.updateFrame(time, h)
            } else {
                // This is the signed gap to the linked iceberg along the direction of travel;
                // under 0.54 widths both objects switch to state 1, and the iceberg bounces back
                // at 0.3 of its speed.
                if ((vessel.iceberg.worldX - actor.worldX) * actor.directionSign < actor.width * 0.54f) {
                    vessel.state = 1
                    vessel.iceberg.state = 1
                    vessel.iceberg.vx *= -0.3f
                    vessel.iceberg.speed *= -0.3f
                    this.sound?.let{it.fading = true}
                }
            }
        }

        override fun updateFrame(time: Long, baseHeight: Float) {
            val t: Float
            val s = this.sound
            // While the sound plays, its position drives the timeline so the motion stays in step
            // with the audio; otherwise the milliseconds since startTime are turned into seconds.
            if (s != null && s.isPlaying) {
                val s = this.sound ?: throw IllegalStateException("Required value was null.")
                t = 0.1f + s.position * 1.01f
            } else {
                t = (time - vessel.startTime) * 0.001f
            }
            val h = 0.5f * baseHeight
            // t2 is progress over 20 seconds; past 1.1, that is 22 seconds, the behavior finishes.
            val t2 = t / 20.0f
            if (t2 > 1.1f) {
                this.finish()
                return
            }
            // Each phase eases over its own slice of t2: the rise runs between about 0.11 and
            // 0.63, the tilt between 0.50 and 0.94 and the split between 0.67 and 0.89.
            val t3 = Interpolation.smoothstepRange(0.1139f, 0.62862f, t2)
            val a3 = Interpolation.solveCubicBezier(Vector2(0.26f, 0.01f), Vector2(0.49f, 0.28f), t3)
            val a0 = 0.33f * a3
            // Multiplying by 0.017453292 turns degrees into radians, so the rise adds a3 × 7
            // degrees of tilt and the later phase adds 60 degrees times its smoothstep value.
            val a2 = a3 * 7 * 0.017453292f
            val tilt = Interpolation.smoothstepRange(0.502896f, 0.937054f, t2) * 60 * 0.017453292f + a2
            val tSplit = Interpolation.smoothstepRange(0.67467886f, 0.8902013f, t2)
            val split = Interpolation.solveCubicBezier(Vector2(0.82f, -0.05f), Vector2(0.6f, 1.45f), tSplit)
            val aMul = -a0 * split
            // The back half is a child of the content, which rotates by tilt. It counter-rotates
            // by tilt × split, so at split 1 it hangs level until the sink tilt is added.
            val backCounterTilt = -tilt * split
            val tL = Interpolation.smoothstepRange(0.6840494f, 0.84334856f, t2)
            // A product of three fast sines makes the lights flicker. The tL ramp shifts the
            // signal from −1 to +1, so the lights start mostly on and end off, and they light only
            // at night.
            val signal = sin(337.0f * t2) * cos(310.0f * t2) * sin(270.0f * t2) + (tL * 2 - 1)
            val lOn = signal < 0 && vessel.context.isNight
            vessel.lights[0].isVisible = lOn
            vessel.lights[1].isVisible = lOn
            // t5 reaches 1 at t2 = 1 and drives the final sink; its square adds up to 45 degrees
            // of extra back tilt there.
            val t5 = Interpolation.inverseLerp(t2, 0.84334856f, 1f)
            val t5squared = t5 * t5
            val sinkTilt = t5squared * 45 * 0.017453292f
            val backTilt = backCounterTilt + sinkTilt
            vessel.vx = vessel.directionSign * vessel.speed * Interpolation.smoothstepRange(0.11498297f, 0f, t2)
            val p0 = Vector2(0.0f, aMul * h)
            // p1 pulls the back half downward as t5 grows and is rotated against the sink tilt,
            // while p0 adds the split's vertical offset.
            val p1 = Vector2(0.0f, (0.2f * t5 + t5squared * t5) * 2 * h).rotated(-sinkTilt * 57.295776f)
            val drag = p0.plus(p1)
            // apply to back sprites
            val backBodyPos = this.backInitPos.plus(drag).rotated(backTilt * 57.295776f)
            vessel.bodies[1].x = backBodyPos.x
            vessel.bodies[1].y = backBodyPos.y
            vessel.bodies[1].rotation = backTilt

            val backLightPos = this.backLightsInitPos.plus(drag).rotated(backTilt * 57.295776f)
            vessel.lights[1].x = backLightPos.x
            vessel.lights[1].y = backLightPos.y
            vessel.lights[1].rotation = backTilt

            // The whole iceberg rises by a0 × half the base height from its base y and tilts as
            // one piece.
            vessel.content.y = this.getBaseY() + a0 * h
            vessel.content.rotation = tilt
        }
    }

}
