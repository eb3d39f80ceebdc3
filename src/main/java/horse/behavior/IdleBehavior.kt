/*
 * Marks the horse idle, after optionally stopping it and turning its head to the requested side
 * through a subscript queue. With an idle duration set, a DelayTimer runs only while the behavior
 * plays, and its event makes IdleEndListener clear isIdle and finish. Without a duration,
 * startIdle makes no timer.
 */
package horse.behavior

import app.time.DelayTimer
import horse.Horse
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.ScriptQueue

class IdleBehavior(horse: Horse): HorseBehavior(horse) {

	/**
	 * 0 leaves the head as it is, 4 lowers it and other values raise it.
	 */
	private var side = 0
	private var ticker: DelayTimer? = null
	private var idleDuration = -1L
	private val idleListener = rs.lib.mp.script.Script.Listener {
		startIdle()
	}
	private val endListener = IdleEndListener(horse, this)

	override fun doStart() {
		val s = ScriptQueue()
		val horse = this.horse
		// Any nonzero walkState is cleared first through StopBehavior.
		if (horse.walkState != 0) {
			s.add(StopBehavior(horse))
		}
		// Queues a head turn only when a side is set and differs from the current state; for
		// example, side 4 with headDown false queues it.
		if (side != 0 && horse.headDown != (side == 4)) {
			val headDown = HeadDownBehavior(horse)
			headDown.side = side
			s.add(headDown)
		}
		if (s.size() != 0) {
			runSubScript(s, idleListener)
		} else {
			startIdle()
		}
	}

	private fun updateTicker() {
		ticker?.setRunning(isPlay())
	}

	override fun doPlay(value: Boolean) {
		updateTicker()
	}

	/**
	 * isIdle is not reset here; only the timer path clears it.
	 */
	override fun doFinish() {
		ticker?.stop()
		ticker?.changeEvent?.removeListener(endListener)
		ticker = null
	}

	fun setIdleDuration(value: Long) {
		idleDuration = value
	}

	fun setSide(value: Int) {
		side = value
	}

	private fun startIdle() {
		horse.isIdle = true
		if (idleDuration != -1L) {
			val timer = DelayTimer(idleDuration, 1)
			timer.changeEvent.addListener(endListener)
			ticker = timer
			updateTicker()
		}
	}

	private class IdleEndListener(private val horse: Horse, private val idle: IdleBehavior): EventListener<rs.lib.mp.event.Event> {

		override fun onEvent(value: rs.lib.mp.event.Event?) {
			horse.isIdle = false
			idle.finish()
		}

	}

}
