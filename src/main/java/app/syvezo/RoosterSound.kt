/*
 * Plays random rooster or goat calls while the sun is up. update turns the sun state into a level
 * and reschedules. Each task plays one sound, then schedules the next, so calls repeat until
 * update cancels them.
 */
package app.syvezo

import random.RandomUtils
import random.RandomSource
import app.time.ScheduledTask
import app.util2.AngleUtils
import app.util2.TextUtils2
import yo.lib.mp.gl.sound.SoundBase
import yo.lib.mp.gl.sound.SoundContext

class RoosterSound(soundContext: SoundContext): SoundBase(soundContext) {
	/**
	 * sound level 0..100
	 */
	private var level = Float.NaN
	private var sound: ScheduledTask? = null

	fun update() {
		val sunState = soundContext.sunState
		// When the sun state is NaN or at most 0, the level is NaN, which stops scheduling.
		val level = if (sunState.isNaN() || sunState <= 0) {
			Float.NaN
		} else {
			AngleUtils.interpolate(sunState.toFloat(), 0f, 8f, 10f, 1f) * 100f
		}
		// NaN never equals NaN, so a NaN level always goes on to cancel any pending task.
		if (this.level == level) return
		this.level = level
		if (sound != null) {
			soundContext.scheduler!!.cancel(sound!!)
		}
		if (!level.isNaN()) {
			scheduleSound()
		}
	}

	private fun scheduleSound() {
		// The delay is between 0 and 2 × level seconds, so level 50 with a random value of 0.5
		// waits 50,000 ms.
		val iterationMs = (level * 1000 * RandomSource.nextFloat() * 2).toLong()

		val rvalue = RandomSource.nextFloat()
		// About nine calls in ten are a rooster clip chosen by randomInt(1, 3); the rest are the
		// goat.
		val soundName = "yolib/" + if (rvalue < 0.9) {
			"rooster-" + TextUtils2.twoDigits(RandomUtils.randomInt(1, 3))
		} else if (rvalue < 1) {
			"goat"
		} else ""

		val task = object : ScheduledTask(iterationMs) {
			override fun run(cancelled: Boolean) {
				// The reference is cleared before the cancel check, so a cancelled task leaves
				// nothing stale behind.
				sound = null
				if (cancelled) return
				val position = RandomUtils.randomFloat(-1f, 1f)
				// The base level is 0.05 to 0.15, and it is doubled to 0.1 to 0.3 when played.
				val soundLevel = (RandomSource.nextFloat() * 0.1 + 0.05).toFloat()
				pool.play(soundName, soundLevel * 2, position, 0)
				scheduleSound()
			}
		}
		checkNotNull(soundContext.scheduler).schedule(task)
		this.sound = task
	}
}
