/*
 * Drives a creature's walk: doStart switches its body to the looping walk animation on the Profile
 * armature and turns toward targetX, doTick moves worldX by vx and eases speed toward targetSpeed,
 * and the walk finishes once worldX passes targetX. checkTargetOnTick chooses whether the target
 * is checked on every tick or only at the end of each walk loop. The loop listener added in
 * doStart is removed again in doFinish.
 */
package yo.lib.gl.creature

import dragonBones.Armature
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

open class CreatureWalkBehavior(man: CreatureActor) : CreatureBehavior(man) {
    var targetX = Float.NaN
    @JvmField
    var checkTargetOnTick = false
    private lateinit var armature: Armature

    /**
     * Finishes only when worldX has overshot the target. Direction 1 walks toward lower x, so a
     * worldX below targetX means it has passed. worldX is snapped back onto targetX before
     * finishing.
     */
    private fun checkTargetX() {
        if (targetX.isNaN()) return
        if (creature.direction == 1) {
            if (creature.worldX < targetX) {
                creature.worldX = targetX
                finish()
            }
        } else {
            if (creature.worldX > targetX) {
                creature.worldX = targetX
                finish()
            }
        }
    }

    private fun onStep() {
        if (checkTargetOnTick) return
        checkTargetX()
    }

    private fun updateDirection() {
        if (!targetX.isNaN()) {
            creature.direction = if (targetX > creature.worldX) 2 else 1
            creature.updateXSpeed()
        }
    }

    override fun doFinish() {
        armature.removeEventListener("loopComplete", onLoopComplete)
        if (isCancelled) {
            return
        }
        // A cancelled walk leaves the body animation running; only a normal finish stops it.
        creature.body.play = false
    }

    override fun doPlay(value: Boolean) {
        if (creature.isDisposed) return
        creature.body.play = value
        if (value) {
            resume()
        }
    }

    override fun doStart() {
        creature.body.animationName = "walk"
        // checkNotNull throws if the body has no Profile armature.
        armature = checkNotNull(creature.body.selectArmature("Profile"))
        updateDirection()
        creature.body.startAnimation()
        creature.body.play = isPlay
        armature.addEventListener("loopComplete", onLoopComplete)
    }

    override fun doTick(deltaMs: Long) {
        if (creature.toHoldOnPress && creature.isPressed) return
        creature.worldX += creature.vx * deltaMs
        if (!creature.targetSpeed.isNaN()) {
            var speedChange = if (creature.speed < creature.targetSpeed) creature.acceleration else -creature.acceleration
            speedChange *= deltaMs
            val calculatedSpeed = creature.speed + speedChange
            // Worked: speed 1.4, target 1.5 and step 0.2 give 1.6. Since (1.5 - 1.6) * 0.2 is
            // negative, speed snaps to 1.5 and targetSpeed is cleared to NaN.
            if ((creature.targetSpeed - calculatedSpeed) * speedChange > 0) {
                creature.speed += speedChange
            } else {
                creature.speed = creature.targetSpeed
                creature.targetSpeed = Float.NaN
            }
            creature.updateXSpeed()
        }
        if (checkTargetOnTick) {
            checkTargetX()
        }
    }

    private val onLoopComplete: EventListener<rs.lib.mp.event.Event> = EventListener {
        creature.controlPoint()
        if (!isRunning) return@EventListener
        onStep()
        if (!isRunning) return@EventListener
    }

    private fun resume() {
        updateDirection()
    }
}
