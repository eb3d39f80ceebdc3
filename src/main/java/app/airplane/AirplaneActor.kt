/*
 * Flies one airplane sprite across the landscape and lets a tap send it into one to three full
 * loops. tick() turns the heading by the current angular speed. It counts a finished loop each
 * time the heading passes the heading saved at the tap. It then eases angular speed and speed
 * toward their targets and moves the plane along its heading. The tap handler, the light listener
 * and tick share the state, turn count and speed fields. Listeners are registered in doAdded and
 * removed in doRemoved.
 */
package app.airplane

import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import app.core2.DirectionMath
import random.RandomSource
import random.RandomUtils
import app.util2.AngleUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class AirplaneActor(landscapeView: LandscapeView, mc: DisplayObjectContainer) : LandscapeActor(landscapeView, mc) {

    /**
     * Starts idle; only the tap handler sets flyingState, and only tick() sets it back to idle,
     * after the last loop.
     */
    private var state = idleState
    var speed = 0.05f
    var targetSpeed = 0.05f
    private var acceleration = 0.0002f
    var zoomTarget = 5f
    private var angularSpeed = 0f
    private var lastRotation = 0f
    var targetAngularSpeed = 0f
    var angularAcceleration = (PI / 180 / 1000).toFloat()
    var visibleRange = 1000f
    var identityScale = .5f
    /**
     * Set by the first handled tap; any later tap returns early while it is true.
     */
    private var busy = false
    /**
     * Loops left to fly; tick() lowers it each time the heading passes lastRotation.
     */
    private var turnCount = 0
    private val turnController = TapListener()
    private val frameHandler = object : TapListener.TapHandler() {
        override fun handle(e: RsMotionEvent) {
            if (busy) return
            busy = true
            // The angular target is 0.15° per ms. At an acceleration of 0.001° per ms per ms, the
            // plane reaches it after about 150 ms.
            targetAngularSpeed = (0.15 * PI / 180).toFloat()
            angularAcceleration = (PI / 180 / 1000).toFloat()
            // The speed target is 3.5 to 5 times the current speed, so 0.07 becomes 0.245 to 0.35.
            targetSpeed = speed * RandomUtils.randomBetween(3.5f, 5f)
            state = flyingState
            // Normalized into [0, 2π), so a rotation of −0.05 is stored as about 6.233 and
            // compares directly with the normalized headings in tick().
            lastRotation = (((rotation + PI * 2) % (PI * 2)).toFloat())
            turnCount = 1
            // Gives three loops for 5% of taps, two loops for 15% and one loop for the rest.
            val p = RandomSource.random.nextDouble()
            when {
                p < .05 -> turnCount = 3
                p < .2 -> turnCount = 2
            }
        }
    }

    private val deltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            // Ignores context changes that arrive after the plane is disposed.
            if (isDisposed) return
            val delta = event.delta as LandscapeContextDelta
            val weatherChanged = delta.weatherChanged
            if (delta.allChanged || weatherChanged) {
                updateLight()
            }
        }
    }

    init {
        // The counter is shared by all instances, so names run airplane-0, airplane-1 and so on.
        name = "airplane-" + airplaneCounter++
        mcDirection = 1
        distance = 1000f
        // Needed so taps reach the TapListener attached in doAdded.
        isInteractive = true
    }

    private fun updateLight() {
        // Colors are computed as if the plane were 1000 units farther than its depth, so the
        // default distance of 1000 gives 2000.
        val fogDistance = distance + 1000
        val ct = requestColorTransform()
        LandscapeContext.updateTransform(landscapeView.context, ct, fogDistance)
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        // Paired with the removal in doRemoved, so a removed plane stops reacting to context
        // changes.
        landscapeView.context.onChange.add(deltaListener)
        turnController.attach(this, frameHandler)
        updateLight()
    }

    override fun doRemoved() {
        landscapeView.context.onChange.remove(deltaListener)
        turnController.detach()
        super.doRemoved()
    }

    override var color: Int
        get() = super.color
        set(value) {
            checkNotNull(getContainer()).getChildByName("color").setColorLight(value)
        }

    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        var flip = false
        if (angularSpeed != 0f) {
            val sign = DirectionMath.directionSign(direction)
            // The sign from DirectionMath and the leading minus make the turn direction depend on
            // the flight direction.
            val angularDelta = -angularSpeed * sign * deltaMs
            val prevRotation = (((rotation + PI * 2) % (PI * 2)).toFloat())
            val nextRotation = (((prevRotation + angularDelta + PI * 2) % (PI * 2)).toFloat())
            val crossed = AngleUtils.crossesAngle(prevRotation, nextRotation, lastRotation, angularDelta < 0)
            // A loop is done when this step passes the saved heading or lands exactly on it.
            flip = crossed || nextRotation == lastRotation
            // Passing π means the plane is halfway round. On the last loop the target drops to
            // 0.04° per ms with 0.6 times the acceleration, so the final half-loop is slower.
            if (AngleUtils.crossesAngle(prevRotation, nextRotation, PI.toFloat(), angularDelta < 0)
                || nextRotation == PI.toFloat()
            ) {
                if (turnCount == 1) {
                    targetAngularSpeed = (0.04 * PI / 180.0).toFloat()
                    angularAcceleration = (PI / 180 / 1000 * 0.6).toFloat()
                }
            }
            rotation = nextRotation
        }
        if (state == flyingState) {
            if (angularSpeed != targetAngularSpeed) {
                // Each step changes the angular speed by the acceleration times deltaMs, and it
                // snaps to the target once a step would reach or pass it. From zero toward 0.15°
                // per ms with 16 ms frames, each step is 0.016°, so the target is reached in about
                // 10 frames.
                var aDelta = if (angularSpeed < targetAngularSpeed) angularAcceleration else -angularAcceleration
                aDelta *= deltaMs
                val newAngularSpeed = angularSpeed + aDelta
                if ((targetAngularSpeed - newAngularSpeed) * aDelta > 0) {
                    angularSpeed += aDelta
                } else {
                    angularSpeed = targetAngularSpeed
                }
            }
            // After the last loop the plane goes idle and stops turning. When one loop is left,
            // the speed target rises by 20% half the time.
            if (flip) {
                turnCount--
                if (turnCount == 0) {
                    state = idleState
                    angularSpeed = 0f
                    targetAngularSpeed = angularSpeed
                } else if (RandomSource.random.nextDouble() < .5 && turnCount == 1) {
                    targetSpeed *= 1.2f
                }
            }
        }
        if (speed != targetSpeed) {
            // Uses the same snapping rule as the angular speed. From 0.05 toward 0.2, with
            // acceleration 0.0002 and 16 ms frames, each frame adds 0.0032.
            var delta = if (speed < targetSpeed) acceleration else -acceleration
            delta *= deltaMs
            val newSpeed = speed + delta
            if ((targetSpeed - newSpeed) * delta > 0) {
                speed += delta
            } else {
                speed = targetSpeed
            }
        }
        // Farther planes move fewer world units per ms: with visibleRange 1000, distance 2500
        // gives a factor of 0.4 and distance 400 gives 2.5.
        val scale = visibleRange / distance
        // Direction 2 adds π, so with rotation 0, dx is −cos(π) = 1 and the plane moves right;
        // direction 1 gives dx = −1 and moves left.
        val itemRadians = if (direction == 2) (rotation + PI.toFloat()).toDouble() else rotation.toDouble()
        val dy = -sin(itemRadians).toFloat()
        val dx = -cos(itemRadians).toFloat()
        worldX += dx * speed * deltaMs * scale
        worldY += dy * speed * deltaMs * scale
        // exited() runs only while idle, so a plane that is looping beyond an edge is kept.
        if (dx * speed * deltaMs * scale < 0) { // moving leftward
            if (worldX + width < 0) { // if we are off the left edge
                if (state != flyingState) { // and not turning around
                    exited()
                }
            }
        } else { // moving rightward
            if (worldX - width > landscapeView.landWidth) { // if we are off the right edge
                if (state != flyingState) { // and not turning around
                    exited()
                }
            }
        }
    }

    companion object {
        private var idleState = 0
        val flyingState = 1
        private var airplaneCounter = 0
    }
}
