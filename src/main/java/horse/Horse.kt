package horse

import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.gl.display.TrackStack
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.script.Script

/**
 * A horse, or a cow for role 1, of the village landscapes: an actor that shows one clip of its
 * track stack at a time and holds the pose its behaviours share.
 */
class Horse(@JvmField val role: Int, clips: Array<MovieClip>) : Actor2d(TrackStack(clips)) {
    /**
     * 0 while standing; once in walk pose, the facing of the start-walk clip (1 left, 2 right).
     */
    var walkState = 0
    var headDown = false

    fun getTrackStack(): TrackStack = content as TrackStack

    /**
     * The clip that leaves the walk pose held now; the caller sets walkState to 0 when it
     * completes.
     */
    fun createStopScript(): Script {
        val side = if (walkState == 1) "left" else "right"
        val name = if (headDown) "stop_walk_head_down_$side" else "stop_walk_$side"
        val script = TrackScript(getTrackStack().selectTrackByName(name))
        script.setPlay(isPlay)
        return script
    }

    /**
     * Poses the horse by hand (screenshots, tracks): script().animation(name) shows that clip,
     * then start() plays it, repeat() loops it, frame(i) holds it at frame i.
     */
    fun script(): Pose = Pose()

    inner class Pose {
        private var player: MovieClipPlayer? = null

        fun animation(name: String): Pose {
            player = getTrackStack().selectTrackByName(name)
            return this
        }

        fun start(): Pose {
            player?.gotoStart()
            // The player's flag means running.
            player?.setPaused(true)
            return this
        }

        fun repeat(): Pose {
            player?.wrap = true
            return this
        }

        fun frame(index: Int): Pose {
            player?.setPaused(false)
            player?.movieClip?.gotoFrame(index)
            return this
        }
    }
}
