/*
 * Moves a plane through a landing as the states "flyIn", "landing" and "taxi", shifting the actor
 * by its velocity times elapsed time on each tick. In flyIn the plane moves level until it passes
 * the near bound, with the volume fading in. In landing, vertical speed carries it down to
 * groundY, where a screech plays and taxi begins. In taxi it slows down and finishes past the far
 * bound. The looping landing sound's pan follows the plane's screen x.
 */
package landscape

import app.core2.nowMillis
import app.util2.AngleUtils
import log.Logger
import rs.lib.mp.event.Event
import app.sound.AmbientSound
import kotlin.math.abs

class PlaneLandingBehavior(plane: Plane): PlaneBehavior(plane) {
    private var state = "flyIn"
    var leftBound = 0f
    var rightBound = 100f
    var groundY = 0f
    private var taxiStartX = Float.NaN
    private var startX = 0f
    private var brakeDistance = 0f
    private var soundEffect: AmbientSound? = null

    init {
        startX = plane.landscape.getWidth().toFloat()
    }

    override fun doTick(e: rs.lib.mp.event.Event?) {
        val plane = plane
        val vectorScale = plane.vectorScale
        val actor = actor
        val time = nowMillis()
        var dt = (time - lastTime) / Logger.timeDivisor
        lastTime = time

        // fly
        val dx = actor.vx * dt / 1000f
        actor.worldX += dx

        // fly in (runway)
        var volume = 1f
        var angle = 0f
        if ("flyIn" == state) {
            // This is the distance still to go to the near bound (leftBound when moving right).
            // The volume rises as it shrinks: with brakeDistance 400 and distance 100, the volume
            // is 0.75.
            val distance = if (actor.vx > 0) leftBound - actor.worldX else actor.worldX - rightBound
            if (distance < brakeDistance) volume = 1 - distance / brakeDistance
            if (distance < 0) {
                // switch to landing
                state = "landing"
            }

            // landing
        } else if ("landing" == state) {
            // descend
            val dy = actor.vy * dt / 1000f
            actor.worldY += dy
            // Maps the height above ground (0 to 400 * vectorScale) onto a nose angle of 2 to 10
            // degrees. A slow descent below 20 * vectorScale stays level.
            angle = AngleUtils.mapRange(groundY - actor.worldY, 0f, 400 * vectorScale, 2f, 10f)
            if (actor.vy < 20 * vectorScale) angle = 0f
            // Touchdown is checked only while moving downward (positive vy), so y grows toward the
            // ground.
            if (actor.vy > 0 && actor.worldY >= groundY) {
                actor.worldY = groundY
                state = "taxi"
                playScreech()
            }

            // taxi
        } else if ("taxi" == state) {
            angle = 2f
            val distance = if (actor.vx > 0) rightBound - actor.worldX else actor.worldX - leftBound
            val brake = 200 * vectorScale
            // The sound fades to zero over the last 200 * vectorScale before the far bound.
            if (distance < brake) volume = distance / brake
            if (distance < 0) {
                finish()
                return
            }
            // The first taxi tick records where taxiing began. Later ticks ease the angle from 2
            // to 0 over the brake length.
            if (taxiStartX.isNaN()) {
                taxiStartX = actor.worldX
            } else {
                angle = AngleUtils.mapRange(abs(actor.worldX - taxiStartX), 0f, brake, 2f, 0f)
            }
            // Decays the speed by 0.9% per tick, not scaled by time, until |vx| drops to 150 *
            // vectorScale.
            if (abs(actor.vx) > 150 * vectorScale) actor.vx *= 0.991f
        }
        // Mirrors the tilt when the plane moves left.
        val directionAngle = if (dx > 0) -angle else angle
        actor.rotation = (directionAngle * Math.PI / 180f).toFloat()
        val soundEffect = soundEffect
        if (soundEffect != null) {
            // Pan runs from -1 at x 0 to 1 at x = startX, the landscape width. A plane at half the
            // width gives a pan of 0.
            soundEffect.pan = actor.getScreenX() / startX * 2 - 1
            soundEffect.volume = volume * 0.06f
        }
    }

    override fun doStart() {
        lastTime = System.currentTimeMillis()
        // This is the distance covered in 4 seconds, so vx 100 gives 400. The plane is pulled back
        // by it so the fly-in fade has room.
        brakeDistance = abs(actor.vx) * 4000 / 1000f
        actor.worldX += if (actor.vx > 0) -brakeDistance else brakeDistance
        soundEffect = AmbientSound.create(plane.getSoundManager(), "yolib/landing_full").also {
            it.volume = 0f
            it.isPlay = isPlay
            it.setLooping(true)
        }
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        // Resetting lastTime on resume keeps paused time out of the next dt.
        if (play) lastTime = System.currentTimeMillis()
        soundEffect?.isPlay = play
    }

    override fun doFinish() {
        soundEffect?.dispose()
        soundEffect = null
    }

    private fun playScreech() {
        plane.sounds.player?.play("yolib/tire_screech_1", 0.1f, 0f, 0)
    }
}
