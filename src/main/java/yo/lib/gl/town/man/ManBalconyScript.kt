/*
 * Moves a man out along a balcony and back through three states: he walks from startX to endX,
 * stands still, then walks back to startX, where the script finishes. walkTo sets his direction
 * and the sign of vx, and restarts the profile walk animation. doTick moves him by vx times delta
 * and snaps him onto the target once he reaches or passes it.
 */
package yo.lib.gl.town.man

/**
 * The man steps out on a balcony at startX, walks in profile to endX, stays a moment and walks
 * back in.
 */
class ManBalconyScript(man: Man) : ManScript(man) {
    @JvmField
    var startX = 0
    @JvmField
    var endX = 0
    private var state = 0
    private var pauseMs = 0L

    override fun doStart() {
        man.worldX = startX.toFloat()
        walkTo(endX)
        state = WALK_OUT
    }

    private fun walkTo(x: Int) {
        man.direction = if (x < man.worldX) 1 else 2
        // Only the sign of vx changes here; its magnitude stays as the man already has it.
        man.vx = if (man.direction == 1) -Math.abs(man.vx) else Math.abs(man.vx)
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
        if (state == STAY) {
            pauseMs -= delta
            if (pauseMs > 0) return
            state = WALK_IN
            walkTo(startX)
            return
        }
        val target = (if (state == WALK_OUT) endX else startX).toFloat()
        man.worldX = man.worldX + man.vx * delta
        val reached = if (man.direction == 1) man.worldX <= target else man.worldX >= target
        if (!reached) return
        man.worldX = target
        if (state == WALK_OUT) {
            state = STAY
            // The pause is 3000 ms plus up to 7000 ms; a random value of 0.5 gives 6500 ms. The
            // body stops playing until walkTo restarts it.
            pauseMs = (3000 + Math.random() * 7000).toLong()
            man.manBody.play = false
            return
        }
        finish()
    }

    private companion object {
        const val WALK_OUT = 1
        const val STAY = 2
        const val WALK_IN = 3
    }
}
