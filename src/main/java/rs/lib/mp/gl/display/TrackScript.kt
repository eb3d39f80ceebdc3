/*
 * Runs a MovieClipPlayer as a Script. doStart rewinds the player to its start or end according to
 * its direction, installs trackListener and passes isPlay to setPaused. Each onEnd then counts
 * repeatCount down until the script finishes, and doFinish and doCancel both detach the listener
 * from the track.
 */
package rs.lib.mp.gl.display

import app.core2.logError
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.script.Script

class TrackScript(private val track: MovieClipPlayer) : Script() {
    private var repeatCount: Int = 1
    @JvmField
    var playerListener: MovieClipPlayer.Listener? = null

    fun setRepeatCount(count: Int) {
        // Zero is logged and ignored; -1 repeats without end, and any other value is the number of
        // plays.
        if (count == 0) {
            logError("TrackScript.repeatCount(), unexpected repeatCount, n=$count")
            return
        }
        repeatCount = count
    }

    private val trackListener: MovieClipPlayer.Listener = object : MovieClipPlayer.Listener {
        override fun onEnd(player: MovieClipPlayer) {
            // playerListener hears every end, even after the script has stopped running.
            playerListener?.onEnd(player)
            if (!isRunning) return
            // With -1, doStart set the track to wrap, so onEnd only reapplies isPlay and never
            // finishes.
            if (repeatCount == -1) {
                player.setPaused(isPlay())
                return
            }
            // With repeatCount 2, the first end leaves 1; the second end reaches 0 and finishes
            // the script.
            repeatCount--
            if (repeatCount == 0) {
                finish()
                return
            }
        }
    }

    override fun doCancel() {
        track.setPaused(false)
        track.listener = null
    }

    override fun doFinish() {
        track.setPaused(false)
        track.listener = null
    }

    override fun doPlay(play: Boolean) {
        if (!this.isRunning) return
        track.setPaused(play)
    }

    override fun doStart() {
        if (track.forward) {
            track.gotoStart()
        } else {
            track.gotoEnd()
        }
        track.listener = trackListener
        if (repeatCount == -1) {
            track.wrap = true
        }
        track.setPaused(isPlay())
    }
}
