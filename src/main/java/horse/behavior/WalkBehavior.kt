/*
 * Plays a start-walk clip chosen from the head state and moves worldX on each 33 ms tick while the
 * clip plays. doStart finishes at once if walkState is already nonzero. The clip's finish ends the
 * behavior. On a normal finish, walkState becomes facing and controlPoint is called, while a
 * cancel leaves walkState unchanged.
 */
package horse.behavior

import app.core2.Config
import app.time.DelayTimer
import horse.Horse
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TrackScript

class WalkBehavior(horse: Horse): HorseBehavior(horse) {
	/**
	 * Fixed at 1, so the names ending in _left are always chosen and walkState is set to 1.
	 */
	private val facing = 1
	private var ticker: DelayTimer? = null
	private var track: TrackScript? = null
	private val walkEndListener = WalkTickListener(horse, this)
	private val animationEndListener = rs.lib.mp.script.Script.Listener {
		// Skips a clip finish that arrives once this behavior has already ended.
		if (!isRunning) {
			return@Listener
		}
		finish()
	}
	private var speed = 1F

	override fun doStart() {
		val horse = this.horse
		if (horse.walkState != 0) {
			finish()
			return
		}
		val dir = horse.direction
		// Direction 1 gives a negative distance, toward smaller worldX; with scale 2 it is -20.
		val distance = (if (dir == 1) -10F else 10F) * horse.scale
		val animationName = if (horse.headDown) {
			if (facing == 1) "start_walk_head_down_left" else "start_walk_head_down_right"
		} else {
			if (facing == 1) "start_walk_left" else "start_walk_right"
		}
		val animation = horse.getTrackStack().selectTrackByName(animationName)
		val trackScript = TrackScript(animation)
		trackScript.onFinishCallback = animationEndListener
		trackScript.setPlay(isPlay())
		trackScript.start()
		track = trackScript
		val timer = DelayTimer(33)
		// distance per tick, spread over the timer's delay
		speed = distance / timer.delay / Config.scaleFactor
		timer.changeEvent.addListener(walkEndListener)
		ticker = timer
		updateTicker()
	}

	private fun updateTicker() {
		// The ticker must exist here; doPlay calls this only after doStart has set the track and
		// the timer together.
		checkNotNull(ticker).setRunning(isPlay())
	}

	override fun doPlay(value: Boolean) {
		val trackScript = track
		if (trackScript != null) {
			trackScript.setPlay(value)
			updateTicker()
		}
	}

	override fun doFinish() {
		val timer = ticker
		timer?.stop()
		timer?.changeEvent?.removeListener(walkEndListener)
		ticker = null
		track?.cancel()
		if (isCancelled) return
		horse.walkState = facing
		horse.controlPoint()
	}

	private class WalkTickListener(private val horse: Horse, private val walk: WalkBehavior): EventListener<rs.lib.mp.event.Event> {

		override fun onEvent(value: rs.lib.mp.event.Event?) {
			val horse = horse
			// Adds the speed from doStart on each tick; with distance 10, delay 33 and scaleFactor
			// 1, that is about 0.30 per tick.
			horse.worldX += walk.speed
		}

	}
}
