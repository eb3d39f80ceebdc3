/*
 * Drives a wandering cat as a small state machine of walking and sitting. doStart subscribes to
 * control points and starts a walk sub-behavior. Each tick counts timers down by timeSpan. While
 * walking, a sit request slows the cat; once targetSpeed reads NaN, the walk is cancelled and the
 * cat sits in one of two poses. When sitting ends, the cat turns, switches pose or walks again.
 * Passing the bound it is heading toward finishes the script, which then unsubscribes.
 */
package yo.lib.gl.town.cat

import random.RandomUtils
import app.core2.DirectionMath
import app.render.Vector2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.creature.CreatureBehavior
import yo.lib.gl.creature.CreatureWalkBehavior

class CatBrowseScript(cat: Cat) : CreatureBehavior(cat) {

    /**
     * left and right are world-x bounds; crossing the one in the current heading ends the script.
     */
    @JvmField
    var left: Float = 0f
    @JvmField
    var right: Float = 0f

    private var walkScript: CreatureWalkBehavior? = null
    /**
     * Timers count down by timeSpan; -1 marks a stopped timer, which is how init starts them.
     */
    private var sitRequestTimer: Float = 0f
    private var sitTimer: Float = 0f
    private var speedChangeTimer: Float = 0f
    private var state: Int = 0
    private var sitPending = false

    init {
        sitRequestTimer = -1f
        sitTimer = -1f
        speedChangeTimer = -1f
    }

    /**
     * Checks only the side the cat is heading toward, so a cat beyond right but heading left keeps
     * going.
     */
    private val onControlPoint = object : EventListener<rs.lib.mp.event.Event> {
        override fun onEvent(e: rs.lib.mp.event.Event?) {
            val dir = creature.directionSign
            if (dir > 0 && creature.worldX > right || dir < 0 && creature.worldX < left) {
                exited()
            }
        }
    }

    private fun enterSit() {
        this.state = SIT
        this.creature.body.animationName = "default"
        this.creature.body.selectArmature(if (Math.random() < 0.5) CatBody.SITUP else CatBody.SITDOWN)
        this.sitTimer = SIT_TIME_RANGE.random()
    }

    private fun enterWalk() {
        this.state = WALK
        // A fresh walk sub-behavior each time; the reference is kept so that a sit can cancel it.
        this.walkScript = CreatureWalkBehavior(this.creature)
        // preferredSpeed holds the speed saved when the last sit was requested, so walking resumes
        // at that pace.
        this.creature.targetSpeed = this.creature.preferredSpeed
        this.sitRequestTimer = SIT_REQUEST_TIME_RANGE.random()
        this.speedChangeTimer = SPEED_CHANGE_TIME_RANGE.random()
        this.runSubScript(this.walkScript!!)
    }

    private fun randomiseTargetSpeed() {
        // The step is one eighth of the speed range: (0.12 - 0.02) / 8 = 0.0125, or 0.00625 at
        // scale 0.5. The sign comes from comparing two booleans, so it is up or down with equal
        // chance whatever the current speed. The result is clamped to the scaled SPEED_RANGE.
        val dv = (Cat.SPEED_RANGE.y - Cat.SPEED_RANGE.x) / 8
        val regularSpeed = Cat.REGULAR_SPEED * this.creature.vectorScale
        val v = dv * (if ((this.creature.speed - regularSpeed < 0) == (Math.random() < 0.5f)) -1 else 1) * this.creature.vectorScale
        var newTargetSpeed = this.creature.speed + v
        val minSpeed = Cat.SPEED_RANGE.x * this.creature.vectorScale
        newTargetSpeed =
            Math.max(minSpeed, newTargetSpeed)
        val maxSpeed = Cat.SPEED_RANGE.y * this.creature.vectorScale
        newTargetSpeed =
            Math.min(maxSpeed, newTargetSpeed)
        this.creature.targetSpeed = newTargetSpeed
    }

    override fun doFinish() {
        // Only a walk drops to IDLE; finishing while sitting leaves the state at SIT.
        if (this.state == WALK) {
            this.state = IDLE
        }
        this.creature.onControlPoint.removeEventListener(this.onControlPoint)
    }

    override fun doStart() {
        this.creature.onControlPoint.addEventListener(this.onControlPoint)
        this.enterWalk()
    }

    override fun doTick(timeSpan: Long) {
        if (this.state == WALK) {
            // -1 here means the sit request has already fired.
            if (this.sitRequestTimer != -1f) {

                this.sitRequestTimer -= timeSpan
                if (this.sitRequestTimer < 0) {
                    this.sitRequestTimer = -1f
                    this.sitPending = true
                    // Saves the current speed for the next walk before braking toward the scaled
                    // STOP_SPEED.
                    this.creature.preferredSpeed = this.creature.speed
                    this.creature.targetSpeed = STOP_SPEED * this.creature.vectorScale
                }
            }
            else if (this.sitPending && this.creature.targetSpeed.isNaN()) {
                checkNotNull(this.walkScript).cancel()
                this.sitPending = false
                this.enterSit()
            }
            // Random speed changes pause while a sit is pending, so they cannot undo the braking.
            if (!this.sitPending) {
                this.speedChangeTimer -= timeSpan
                if (this.speedChangeTimer < 0) {
                    this.randomiseTargetSpeed()
                    this.speedChangeTimer = RandomUtils.randomRange(SPEED_CHANGE_TIME_RANGE)
                }
            }
        }
        else if (this.state == SIT) {
            if (this.sitTimer != -1f) {
                this.sitTimer -= timeSpan
                if (this.sitTimer < 0) {
                    this.sitTimer = -1f
                    // When a sit ends, there is a 10% chance to turn and keep sitting. Otherwise,
                    // 20% of the rest (18% overall) switch pose. The remaining 72% walk again.
                    if (Math.random() < 0.1f) {
                        this.creature.direction = DirectionMath.reverse(this.creature.direction)
                        this.sitTimer = SIT_TIME_RANGE.random()
                    }
                    else if (Math.random() < 0.2f) {
                        val currentArmature = this.creature.body.currentArmature
                        this.creature.body.selectArmature(if (currentArmature?.name == CatBody.SITDOWN) CatBody.SITUP else CatBody.SITDOWN)
                        this.sitTimer = SIT_TIME_RANGE.random()
                    }
                    else this.enterWalk()
                }
            }
        }
    }

    /**
     * A tap ends any sit and sets all three speeds to the scaled maximum. This overrides the
     * targetSpeed from enterWalk, so the cat bolts at once without accelerating.
     */
    fun tapped(): Unit {
        if (this.state == SIT) this.enterWalk()
        val maxSpeed = Cat.SPEED_RANGE.y * this.creature.vectorScale
        this.creature.preferredSpeed = maxSpeed
        this.creature.targetSpeed = maxSpeed
        this.creature.speed = maxSpeed
    }

    private fun exited(): Unit {
        this.finish()
    }

    companion object {
        /**
         * Each Vector2 holds a minimum and a maximum, in the same units as timeSpan.
         */
        private val SIT_REQUEST_TIME_RANGE = Vector2(1e3f, 6e4f)
        private val SIT_TIME_RANGE = Vector2(500f, 15e3f)
        private val SPEED_CHANGE_TIME_RANGE = Vector2(1e3f, 15e3f)
        private const val STOP_SPEED = 0.02f
        private const val IDLE = 0
        private const val WALK = 1
        private const val SIT = 2
    }
}
