package rs.lib.mp.gl.actor

import app.sound.PlayableClip

/**
 * Slowly moves actor.
 * It assumes controlled actor already has vx.
 * Sound panorama is adjusted
 *
 */
class ScrollAction(actor: Actor2d) : Actor2dScript(actor) {
    var animation: PlayableClip? = null
    var screenWidth: Float = Float.NaN
    var startX = 0f
    var endX = 100f
    var fadeDistance = 0f
    // volume multiplier
    var intensity = 1f
    protected var startBound = 0f
        private set

    protected var endBound = 0f
        private set

    private fun updateAnimation() {
        // Distance from the start edge. Past the fade zone it switches to the distance from the
        // end edge, so volume ramps down near both ends.
        var onScreenCoord = actor.getScreenX() - startX
        if (onScreenCoord > fadeDistance) {
            onScreenCoord = endX - actor.getScreenX()
        }
        var vol = 1f
        if (onScreenCoord < fadeDistance) {
            // Linear fade, e.g. fadeDistance 50 and 20 px from an edge gives a volume of 0.4. With
            // fadeDistance 0 this branch only runs for negative distances.
            vol = onScreenCoord / fadeDistance
        }
        var pan = 0f
        if (!screenWidth.isNaN()) {
            val screenX = actor.getScreenX()
            // Maps screenX in 0..screenWidth onto a pan of -1..1, e.g. 150 on a 600 wide screen
            // gives -0.5. Pan stays centred while screenWidth is NaN.
            pan = screenX / screenWidth * 2 - 1
        }
        vol *= intensity

        animation?.setPan(pan)
        animation?.setVolume(vol)

    }

    override fun doFinish() {
        // The clip is rewound and paused before being dropped, so a finished scroll leaves no
        // sound running.
        val animation = this.animation
        animation?.rewind()
        animation?.setPaused(true)
        this.animation = null
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        animation?.setPaused(!play)
    }

    override fun doStart() {
        val projector = actor.projector
        // final bounds
        startBound = startX
        endBound = endX
        // The screen bounds are moved into world space at the actor's depth, where doTick compares
        // them with worldX, then widened by half the actor width so it scrolls fully off each edge.
        if (projector != null) {
            startBound = projector.unprojectX(startBound, actor.worldZ)
            endBound = projector.unprojectX(endBound, actor.worldZ)
        }
        startBound -= actor.width / 2
        endBound += actor.width / 2

        animation?.setPaused(!isPlay)
        animation?.play()
    }

    override fun doTick(dt: Long) {
        val vx = actor.vx

        // dt is in milliseconds and vx is per second, e.g. dt 16 at vx 100 moves 1.6.
        val dx = dt * vx / 1000
        val x: Float = actor.worldX + dx
        if (dx > 0 && x > endBound) {
            // 	reached the right bound
            actor.worldX = endBound
            finish()
            return
        }
        // A zero step counts as leftward, so a stalled actor already past startBound finishes.
        if (dx <= 0 && x < startBound) {
            // 	reached the left bound
            actor.worldX = startBound
            finish()
            return
        }
        actor.worldX = x
        // The actor position is updated before sound is adjusted, so volume and pan follow the new
        // position.
        if (animation != null) {
            updateAnimation()
        }
    }
}
