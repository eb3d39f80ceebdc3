package yo.lib.gl.town.creature

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManScript
import yo.lib.gl.town.street.Street

/**
 * Walks the man along the street, in profile, to the target x; without a target, or with a start
 * or end anchor, to that end of the street, beyond which he leaves the street when autoExit is set.
 */
class StreetWalkScript(man: Man, @JvmField val street: Street) : ManScript(man) {
    @JvmField
    var autoExit = true
    @JvmField
    var checkTargetOnTick = true
    private var targetX = Float.NaN
    private var targetZ = Float.NaN
    private var targetAnchor = -1
    private var startZ = Float.NaN
    private var startX = Float.NaN

    fun setTargetX(value: Float) {
        targetX = value
    }

    fun setTargetZ(value: Float) {
        targetZ = value
    }

    fun setTargetAnchor(value: Int) {
        targetAnchor = value
    }

    override fun doStart() {
        val halfWidth = man.width / 2
        if (targetAnchor == 1) {
            targetX = street.x1 - halfWidth
        } else if (targetAnchor == 2) {
            targetX = street.x2 + halfWidth
        }
        if (targetX.isNaN()) {
            targetX = if (man.direction == 1) street.x1 - halfWidth else street.x2 + halfWidth
        } else {
            man.direction = if (targetX < man.worldX) 1 else 2
        }
        // vx follows the direction and the speed (as CreatureWalkBehavior does)
        man.updateXSpeed()
        startX = man.worldX
        startZ = man.worldZ
        val body = man.manBody
        body.animationName = "walk"
        body.selectArmature("Profile")
        body.startAnimation()
        body.play = isPlay
    }

    override fun doPlay(play: Boolean) {
        if (man.isDisposed) return
        man.manBody.play = play
    }

    override fun doTick(delta: Long) {
        if (man.toHoldOnPress && man.isPressed) return
        man.worldX = man.worldX + man.vx * delta
        val reached = if (man.direction == 1) man.worldX <= targetX else man.worldX >= targetX
        if (!targetZ.isNaN() && targetX != startX) {
            val progress = (man.worldX - startX) / (targetX - startX)
            man.worldZ = startZ + (targetZ - startZ) * progress.coerceIn(0f, 1f)
        }
        if (!checkTargetOnTick || !reached) return
        man.worldX = targetX
        if (!targetZ.isNaN()) man.worldZ = targetZ
        val isOutside = targetX < street.x1 || targetX > street.x2
        finish()
        if (autoExit && isOutside) man.exited()
    }
}
