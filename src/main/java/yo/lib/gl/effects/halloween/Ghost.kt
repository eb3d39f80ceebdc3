/*
 * Animates a fading, bobbing ghost in a landscape that reacts to taps. `start` switches it to
 * floating and sets its life timer. `tick` then moves alpha toward a target, counts down the life
 * and applies flap velocity and a sine bob to `worldY`. When the life runs out, the target becomes
 * 0, and the ghost dispatches `onFinish` once fully faded. Light changes recolour the body and
 * face through `updateLight`, which also recomputes the fade target.
 */
package yo.lib.gl.effects.halloween

import landscape.LandscapeContextDelta
import math.Geometry
import random.RandomUtils
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import app.event.Signal
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI
import kotlin.math.sin

class Ghost(landscapeView: LandscapeView, container: DisplayObject, name: String) : LandscapeActor(landscapeView, container) {
    private var active = false
    @JvmField
    var applyLightToFace = false
    var tapSoundNames = arrayOf("man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1")
    @JvmField
    var onFinish = Signal<ActorEvent>()
    /**
     * The `!!` throws if the container has no child with this name.
     */
    private val bodyOb = (container as DisplayObjectContainer).getChildByNameOrNull("body")!!
    private val faceOb = (container as DisplayObjectContainer).getChildByNameOrNull("face")!!
    private var baseY: Float = 0f
    @JvmField
    var lifeDelayMs = 5000f
    @JvmField
    var applyLightToBody = true
    /**
     * Counts down in milliseconds while the ghost floats. On expiry it is set to -1 and `active`
     * turns false.
     */
    private var lifeTimerMs: Float = -1f
    private var bodyAlpha = 1f
    private var targetAlpha = 1f
    /**
     * Alpha change per millisecond, so a full fade from 0 to 1 takes 5000 ms. A 16 ms tick moves
     * alpha by 0.0032.
     */
    private val alphaSpeed = 0.0002f
    private val yPhaseSpeed: Float = 0.01f
    private var yPhase: Float = 0f
    @JvmField
    var identityVolumeZ = Float.NaN
    private var flyAltitude: Float = 0f
    private val ct = rs.lib.mp.color.ColorMatrixUtil.create()
    private val airCt = rs.lib.mp.color.ColorMatrixUtil.create()
    /**
     * Moves through `IDLE`, `FLOAT` and `FINISH`. `tick` does no work in `FINISH`.
     */
    private var state = IDLE
    private val tapListener = TapListener()

    private val onLandscapeContextChange = EventListener<DeltaEvent> {
        val delta = it.delta as LandscapeContextDelta
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    private val handleTap = object : TapListener.TapHandler() {
        override fun handle(event: DisplayEvent) {
        wingsFlap()
        makeTapSound()
    }
    }

    /**
     * Alpha starts at 0, and the target is 0 until `start` sets `active`, so the ghost stays
     * invisible until started.
     */
    init {
        this.name = name
        isInteractive = true
        bodyOb.alpha = 0.6f

        landscapeView.context.onChange.add(onLandscapeContextChange)

        updateLight()
        alpha = 0f

        tapListener.attach(this, handleTap)
    }

    /**
     * Restores the base height before dispatching, so the ghost ends at the height where it
     * started.
     */
    private fun finish() {
        worldY = baseY
        state = FINISH
        onFinish.dispatch(ActorEvent("ghost", this))
    }

    override fun doDispose() {
        landscapeView.context.onChange.removeListener(onLandscapeContextChange)
        tapListener.detach()
        super.doDispose()
    }

    fun setBodyAlpha(value: Float) {
        bodyAlpha = value
        bodyOb.alpha = value
    }

    private fun makeTapSound() {
        val sound = landscapeView.context.getSoundHandle() ?: return
        val name = RandomUtils.pick(tapSoundNames)
        // Maps the screen x from the range 0 to `landWidth` onto -1 to 1. For example, three
        // quarters across gives 0.5.
        val center = (getScreenX() / landscapeView.landWidth) * 2 - 1
        if (identityVolumeZ == -1f) throw Error("identityVolumeZ is not defined")
        // Volume falls with the square of depth. With `identityVolumeZ` 100 and `worldZ` 200, the
        // volume is 0.2 × 0.25 = 0.05.
        val volume = 0.2f * ((identityVolumeZ * identityVolumeZ) / (worldZ * worldZ))
        sound.play("yolib/" + name, volume, center)
    }

    /**
     * The night target is 1 and the day target is 0.7. An inactive ghost always targets 0, which
     * makes it fade out.
     */
    private fun updateFade() {
        targetAlpha = if (landscapeView.context.isNight()) {
            1f
        } else {
            0.7f
        }
        if (!active) {
            targetAlpha = 0f
        }
    }

    private fun updateLight() {
        // A NaN `distance` is derived from depth divided by the projector scale.
        val realDistance = (if (distance.isNaN()) (worldZ / landscapeView.projector.scale) else distance)
        val context = landscapeView.context
        context.updateColorTransform(ct, realDistance)
        context.updateColorTransform(airCt, realDistance, "light")
        // Each part gets either the full landscape light or only the "light" transform, depending
        // on its flag.
        bodyOb.setColorTransform(if (applyLightToBody) ct else airCt)
        bodyOb.alpha = bodyAlpha
        faceOb.setColorTransform(if (applyLightToFace) ct else airCt)
        faceOb.alpha = 1f
        updateFade()
    }

    /**
     * Keeps the current `worldY` as the base that bobbing and flight offsets are measured from.
     */
    fun start() {
        active = true
        state = FLOAT
        lifeTimerMs = lifeDelayMs
        baseY = worldY
        flyAltitude = 0f
        vy = 0f

        updateLight()
    }

    override fun tick(dt: Long) {
        super.tick(dt)

        if (state == FINISH) return

        if (alpha != targetAlpha) {
            var dalpha = (alphaSpeed * dt)
            if (targetAlpha < alpha) {
                dalpha = -dalpha
            }
            alpha += dalpha
            val fadingIn = dalpha > 0

            // Clamps an overshoot to the target. Reaching 0 while inactive ends the ghost.
            if (fadingIn == (alpha > targetAlpha)) {
                alpha = targetAlpha

                if (targetAlpha == 0f && !active) {
                    finish()
                }
            }
        }

        if (state != FINISH) {
            lifeTimerMs -= dt
            // If the ghost is already invisible it finishes at once. Otherwise the inactive target
            // starts a fade-out.
            if (lifeTimerMs < 0) {
                lifeTimerMs = -1f
                active = false
                if (alpha == 0f) {
                    finish()
                    return
                }
                updateFade()
            }

            val scale = landscapeView.vectorScale

            // A flap sets a negative `vy`, so the altitude rises. Gravity then makes `vy`
            // positive, and the altitude falls until the clamp at 0 stops the motion.
            if (vy != 0f) {
                val gravity = getZScale() * 0.00002f * scale
                vy += gravity * dt

                val dy = vy * dt
                flyAltitude = Geometry.max(0f, flyAltitude - dy)

                if (flyAltitude == 0f) {
                    vy = 0f
                }
            }

            // The phase advances per tick rather than per millisecond, so one bob cycle takes 100
            // ticks. The amplitude is 10 × z scale × vector scale.
            yPhase = (yPhase + yPhaseSpeed) % 1
            worldY = (baseY - (flyAltitude + sin(yPhase * PI * 2) * 10 * getZScale() * scale)).toFloat()
        }
    }

    /**
     * Each tap adds 5000 ms to the life timer.
     */
    fun wingsFlap() {
        vy = (-0.15 * getZScale() * landscapeView.vectorScale).toFloat()
        lifeTimerMs += 5000
    }

    companion object {
        private const val IDLE = 0
        private const val FLOAT = 1
        private const val FINISH = 2
    }
}
