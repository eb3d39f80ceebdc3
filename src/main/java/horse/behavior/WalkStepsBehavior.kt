/*
 * Walks the horse through a set number of loops of its walk clip while a 33 ms timer moves worldX
 * by speed on each tick. A horse that stands (walkState 0) first runs WalkBehavior to take the
 * walk pose, and then walk runs. walk picks the clip by facing and head pose, starts the timer and
 * finishes when the repeats end. doPlay pauses and resumes the timer along with the script, and
 * doFinish stops the timer and removes its listener.
 */
package horse.behavior

import app.core2.Config
import app.time.DelayTimer
import horse.Horse
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.script.Script

/**
 * Walks the horse for a number of steps (walk clip loops), in walk pose, moving along its
 * direction; each step's end is a control point.
 */
class WalkStepsBehavior(horse: Horse) : HorseBehavior(horse) {
    private var duration = 1
    private var ticker: DelayTimer? = null
    private var speed = 0f
    private val tickListener = EventListener<rs.lib.mp.event.Event> { horse.worldX += speed }

    fun setDuration(value: Int) {
        duration = value
    }

    override fun doStart() {
        if (horse.walkState == 0) {
            runSubScript(WalkBehavior(horse), Script.Listener { s ->
                if (!s.isCancelled) walk()
            })
            return
        }
        walk()
    }

    private fun walk() {
        val side = if (horse.walkState == 1) "left" else "right"
        val name = if (horse.headDown) "walk_head_down_$side" else "walk_$side"
        val track = TrackScript(horse.getTrackStack().selectTrackByName(name))
        track.setRepeatCount(duration)
        track.playerListener = MovieClipPlayer.Listener { horse.controlPoint() }
        // Speed is per tick. With scale 1, a delay of 33 and scaleFactor 1, each tick moves about
        // 0.3 units.
        val timer = DelayTimer(33)
        // Direction 1 moves toward smaller worldX, as in WalkBehavior.
        speed = (if (horse.direction == 1) -10f else 10f) * horse.scale / timer.delay / Config.scaleFactor
        timer.changeEvent.addListener(tickListener)
        ticker = timer
        // The timer runs only while the script plays, and doPlay starts it later if the script is
        // paused now.
        timer.setRunning(isPlay())
        runSubScript(track, Script.Listener { s ->
            if (!s.isCancelled) finish()
        })
    }

    override fun doPlay(value: Boolean) {
        ticker?.setRunning(value)
    }

    override fun doFinish() {
        ticker?.stop()
        ticker?.changeEvent?.removeListener(tickListener)
        ticker = null
    }
}
