/*
 * Plays a random dog clip after a random delay, and each task schedules the next. update() only
 * starts a chain when none is pending, and the shared pool plays each clip.
 */
package yo.lib.mp.gl.sound

import random.RandomSource
import app.time.ScheduledTask
import random.RandomUtils
import app.util2.TextUtils2

class DogSound(soundContext: SoundContext) : SoundBase(soundContext) {
    /**
     * Non-null while a task is pending, so repeated update() calls do not start a second chain.
     */
    private var task: ScheduledTask? = null

    private fun scheduleSound() {
        // The delay runs from 0 up to 60000, spread evenly.
        val interval = (RandomSource.nextFloat() * 60000.0f).toLong()
        val soundName = "dog-${TextUtils2.twoDigits(RandomUtils.nextInt(1, 10))}"
        val dogTask = DogSoundTask(interval, soundName)
        checkNotNull(soundContext.scheduler).schedule(dogTask)
        task = dogTask
    }

    private fun startSound(name: String) {
        val path = "yolib/$name"
        val pan = RandomUtils.nextFloat(-1.0f, 1.0f)
        // A random 0.5 gives (0.1+0.1)*0.2 = 0.04.
        val volume = (RandomSource.nextFloat() * 0.2f + 0.1f) * 0.1f * 2.0f
        pool.play(path, volume, pan, 0)
    }

    fun update() {
        if (task != null) return
        scheduleSound()
    }

    private inner class DogSoundTask(interval: Long, private val soundName: String) : ScheduledTask(interval) {
        override fun run(cancelled: Boolean) {
            task = null
            if (cancelled) return
            startSound(soundName)
            scheduleSound()
        }
    }
}
