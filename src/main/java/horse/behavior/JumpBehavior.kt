/*
 * Moves the horse vertically under simple gravity until worldY passes groundY, while subscripts
 * play the fall and landing animations. A 33 ms ticker drives fallTickListener, which integrates
 * verticalSpeed over wall-clock time and marks a pending stand once motion turns downward during
 * the fall animation. Pending stand and rest requests are applied at the horse's next control
 * point, or at once from onLanding when the horse is idle. startFalling must run before onLanding
 * has any effect, and doFinish detaches both listeners and stops the ticker.
 */
package horse.behavior

import app.core2.nowMillis
import app.time.DelayTimer
import horse.Horse
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.ScriptQueue

class JumpBehavior(horse: Horse): HorseBehavior(horse) {

	private var side = 0
	private var startTime = 0L
	/**
	 * Negative speed lowers worldY, so the horse first moves toward smaller y before gravity turns
	 * it around.
	 */
	private var verticalSpeed = -2F
	private var groundY = 0F
	private var ticker = DelayTimer(33)
	private var animating = false
	private var pendingStand = false
	private var pendingRest = false
	private var started = false
	private val controlPointListener = object : EventListener<rs.lib.mp.event.Event> {
		override fun onEvent(value: rs.lib.mp.event.Event?) {
			flushPending()
		}
	}
	private val animationEndListener = LandEndListener(horse)
	private val startDoneListener = rs.lib.mp.script.Script.Listener {
		startFalling()
	}
	private val fallTickListener = object : EventListener<rs.lib.mp.event.Event> {
		override fun onEvent(value: rs.lib.mp.event.Event?) {
			val now = nowMillis()
			// Example for a 33 ms tick: dt = 0.033 and speed goes from -2 to about -1.968, so dy ≈
			// -1.30. Speed reaches zero after about 2 s, since it grows by 0.98 per second.
			val dt = (now - startTime) / 1000F
			startTime = now
			verticalSpeed += 9.8F * dt * 0.1F
			val dy = verticalSpeed * dt * 20F
			horse.worldY += dy
			if (dy > 0) {
				if (animating) {
					pendingStand = true
				}
			}
			// worldY grows downward here, so passing groundY means landing; the position is
			// clamped and the jump ends.
			if (horse.worldY > groundY) {
				horse.worldY = groundY
				finish()
			}
		}
	}

	private class LandEndListener(val horse: Horse): rs.lib.mp.script.Script.Listener {
		override fun onEvent(script: rs.lib.mp.script.Script) {
			// walkState is reset only when the stop script completed without being cancelled.
			if (script.isFinished && !script.isCancelled) {
				horse.walkState = 0
			}
		}

	}

	/**
	 * Resetting startTime on resume keeps the paused interval out of the next tick's dt.
	 */
	override fun doPlay(value: Boolean) {
		if (value) {
			startTime = nowMillis()
		}
		updateTicker()
	}

	override fun doStart() {
		val s = ScriptQueue()
		if (horse.walkState != 0) {
			s.add(StopBehavior(horse))
		}
		if (side != 0 && horse.headDown != (side == 4)) {
			val headDown = HeadDownBehavior(horse)
			headDown.side = side
			s.add(headDown)
		}
		if (s.size() != 0) {
			runSubScript(s, startDoneListener)
			return
		}
		startFalling()
	}

	private fun startFalling() {
		ticker.changeEvent.addListener(fallTickListener)
		updateTicker()
		startTime = nowMillis()
		horse.onControlPoint.addListener(controlPointListener)
		started = true
		playFallAnimation()
	}

	override fun doFinish() {
		horse.onControlPoint.removeListener(controlPointListener)
		ticker.changeEvent.removeListener(fallTickListener)
		ticker.stop()
	}

	/**
	 * After falling has started, each call sets a new upward push of -5. When no animation is
	 * active, it queues the fall animation and applies it at once if the horse is idle.
	 */
	fun onLanding() {
		if (!started) return
		verticalSpeed = -5F
		if (animating) return
		pendingRest = true
		if (actor.isIdle) flushPending()
	}

	private fun flushPending() {
		if (pendingStand) {
			pendingStand = false
			playLandAnimation()
		}
		if (pendingRest) {
			pendingRest = false
			playFallAnimation()
		}
	}

	private fun playFallAnimation() {
		// The animating flag makes fall and land animations alternate, and each guard drops a
		// repeated request.
		if (animating) return
		val s = ScriptQueue()
		s.add(WalkBehavior(horse))
		val controller = JumpFallBehavior(horse)
		controller.setDuration(100)
		controller.setRepeatCount(-1)
		s.add(controller)
		animating = true
		runSubScript(s)
	}

	private fun playLandAnimation() {
		if (!animating) return
		val s = ScriptQueue()
		val stopScript = horse.createStopScript()
		stopScript.onFinishCallback = animationEndListener
		s.add(stopScript)
		s.add(IdleBehavior(horse))
		animating = false
		runSubScript(s)
	}

	private fun updateTicker() {
		ticker.setRunning(isPlay())
	}

	/**
	 * Compared against worldY on each tick, where a larger value means lower.
	 */
	fun setGroundY(value: Float) {
		groundY = value
	}

	fun setSide(value: Int) {
		side = value
	}

	companion object {
	}
}
