/*
 * Random wander loop: it starts with grazing, and each finished sub-action picks the next one
 * through a listener. After grazing the horse walks, with its head lowered 90% of the time. After
 * walking it rests 2.5% of the time, walks head-up about 4.9%, and otherwise grazes. After resting
 * it grazes or walks with equal odds. At each control point, being past a bound while heading
 * outward triggers a rest.
 */
package horse.behavior

import random.RandomUtils
import horse.Horse
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.ScriptQueue
import random.RandomSource

class RoamBehavior(horse: Horse): HorseBehavior(horse) {
	private val controlPointListener = object : EventListener<rs.lib.mp.event.Event> {
		override fun onEvent(value: rs.lib.mp.event.Event?) {
			if (isOutOfBounds()) rest()
		}
	}
	/**
	 * NaN disables the check on that side until setBounds is called.
	 */
	private var leftBound = Float.NaN
	private var rightBound = Float.NaN

	fun setBounds(left: Float, right: Float) {
		leftBound = left
		rightBound = right
	}
	private val pickActionListener = rs.lib.mp.script.Script.Listener {
		// Two separate samples are drawn, so the walk chance is 0.975 × 0.05 ≈ 4.9%.
		if (RandomSource.sample() < 0.025F) {
			rest()
		} else if (RandomSource.sample() < 0.05F) {
			walk(false)
		} else {
			graze()
		}
	}
	private val actionEndListener = rs.lib.mp.script.Script.Listener {
		if (RandomSource.sample() < 0.5f) {
			graze()
		} else {
			walk(false)
		}
	}
	private val grazeEndListener = rs.lib.mp.script.Script.Listener {
		walk(!(RandomSource.sample() < 0.1f))
	}

	override fun doStart() {
		graze()
		horse.onControlPoint.addListener(controlPointListener)
	}

	override fun doFinish() {
		horse.onControlPoint.removeListener(controlPointListener)
	}

	private fun walk(lookDown: Boolean) {
		// Head-down walks get a duration from randomInt(1, 7), and head-up walks from randomInt(2,
		// 20).
		val duration = if (lookDown) {
			RandomUtils.randomInt(1, 7)
		} else {
			RandomUtils.randomInt(2, 20)
		}
		val s = ScriptQueue()
		val headDown = HeadDownBehavior(horse)
		headDown.side = if (lookDown) { 4 } else { 3 }
		s.add(headDown)
		val walk = WalkStepsBehavior(horse)
		walk.setDuration(duration)
		s.add(walk)


		runSubScript(s, pickActionListener)
	}

	private fun graze() {
		val graze = GrazeBehavior(horse)
		// toLong truncates to whole seconds before scaling, e.g. 4.7 becomes 4000 ms.
		graze.setDuration(RandomUtils.randomFloat(2F, 5F).toLong() * 1000L)
		// In 2.5% of cases the duration is replaced by a long graze of 20 to 30 whole seconds.
		if (RandomSource.sample() < 0.025F) {
			graze.setDuration(RandomUtils.randomFloat(20F, 30F).toLong() * 1000L)
		}
		runSubScript(graze, grazeEndListener)
	}

	private fun isOutOfBounds(): Boolean {
		val horse = this.horse
		// Direction 1 moves toward smaller worldX, so only a horse past a bound and still heading
		// outward counts; one that has turned back is left alone.
		return if (!leftBound.isNaN() && horse.worldX < leftBound && horse.direction == 1 || !rightBound.isNaN() && horse.worldX > rightBound && horse.direction == 2) true else false
	}

	private fun rest() {
		runSubScript(RestBehavior(horse), actionEndListener)
	}
}
