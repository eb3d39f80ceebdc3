/*
 * Plays a looping graze animation on the horse. When the head is up it first queues a head-down
 * and a walk step; when the head is already down but walkState is 0, it queues only a walk step.
 * After that queue ends, tickListener calls playGraze, which picks the clip from walkState and, if
 * a duration was set, starts a DelayTimer. The timer only sets grazeDone. The behavior finishes at
 * the next track end after that, and each earlier track end calls horse.controlPoint instead.
 * setDuration must be called before playGraze runs for a timer to be made.
 */
package horse.behavior

import app.time.DelayTimer
import horse.Horse
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.script.ScriptQueue

class GrazeBehavior(horse: Horse): HorseBehavior(horse) {
	private var grazeTrack: TrackScript? = null
	private var ticker: DelayTimer? = null
	/**
	 * -1 means no time limit, so playGraze creates no timer.
	 */
	private var duration = -1L
	private var grazeDone = false
	private val completeListener = object : EventListener<rs.lib.mp.event.Event> {
		override fun onEvent(value: rs.lib.mp.event.Event?) {
			grazeDone = true
		}
	}
	private val trackListener = object : MovieClipPlayer.Listener {
		override fun onEnd(player: MovieClipPlayer) {
			if (grazeDone) finish() else horse.controlPoint()
		}
	}
	private val tickListener = rs.lib.mp.script.Script.Listener {
		playGraze()
	}

	override fun doStart() {
		val script = ScriptQueue()
		if (!horse.headDown) {
			val behavior = HeadDownBehavior(horse)
			// Side 4 makes HeadDownBehavior set headDown to true.
			behavior.side = 4
			script.add(behavior)
			script.add(WalkBehavior(horse))
		} else if (horse.walkState == 0) {
			script.add(WalkBehavior(horse))
		}
		if (script.size() != 0) {
			runSubScript(script, tickListener)
		} else {
			playGraze()
		}
	}


	private fun updateTicker() {
		// Does nothing when no duration timer was made; doPlay skips it while the track is still
		// null.
		ticker?.setRunning(isPlay())
	}

	/**
	 * Clears the track's playerListener before cancelling it, so no later onEnd reaches this
	 * finished behavior.
	 */
	override fun doFinish() {
		ticker?.stop()
		ticker?.changeEvent?.removeListener(completeListener)
		ticker = null
		grazeTrack?.playerListener = null
		grazeTrack?.cancel()
		grazeTrack = null
	}

	override fun doPlay(value: Boolean) {
		val track = grazeTrack
		if (track != null) {
			track.setPlay(value)
			updateTicker()
		}
	}

	fun setDuration(value: Long) {
		duration = value
	}

	private fun playGraze() {
		val animationName = if (horse.walkState == 1) "graze_left" else "graze_right"
		val trackStack = horse.getTrackStack()
		check(!trackStack.isDisposed) { "trackStack is already disposed" }
		val track = trackStack.selectTrackByName(animationName)
		val trackScript = TrackScript(track)
		// A repeat count of -1 is passed here, and ending the graze is left to grazeDone and
		// doFinish.
		trackScript.setRepeatCount(-1)
		trackScript.playerListener = trackListener
		// Matches the behavior's current play state, so a paused behavior starts its track paused.
		trackScript.setPlay(isPlay())
		trackScript.start()
		grazeTrack = trackScript
		if (duration != -1L) {
			val timer = DelayTimer(duration, 1)
			timer.changeEvent.addListener(completeListener)
			ticker = timer
			updateTicker()
		}
	}

}
