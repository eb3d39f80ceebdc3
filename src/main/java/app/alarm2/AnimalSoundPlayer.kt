/*
 * Plays an endless chain of random bird and farm-animal sounds. onStart records the start time and
 * schedules the first sound. Each ScheduledSound then plays its sound and schedules the next one,
 * until onStop removes the pending task or the task runs cancelled. The scheduled field always
 * holds the one pending task, so it can be removed.
 */
package app.alarm2

import app.core2.nowMillis
import random.RandomUtils
import sound.SoundManager
import app.time.ScheduledTask
import app.util2.TextUtils2
import kotlin.random.Random

class AnimalSoundPlayer(soundManager: SoundManager) : BaseSoundPlayer(soundManager) {
    private var startTime = 0L
    private var volume = 0.0f
    private var scheduled: ScheduledTask? = null

    private fun scheduleNextSound() {
        var pitch: Int
        // Delay before the next sound, from 0 up to just under 2000 ms.
        val random = (2.0f * 1_000L * Math.random()).toLong()
        val elapsedTime = System.currentTimeMillis() - startTime

        var sound: String? = null
        var soundVolume = 1.0f
        var index = 0

        // Once disabled or past 15 seconds, volume is full, and each step has a 5% chance of an
        // animal sound. Example: type 0.5 falls in the 0.2–0.9 band and picks a rooster.
        if (!enabled || elapsedTime > 15_000L) {
            volume = 1.0f
            if (Math.random() < 0.05) {
                val type = Math.random()
                when {
                    type < 0.05 ->
                        sound = "horse_neigh-" + TextUtils2.twoDigits(RandomUtils.randomInt(1, 2))
                    type < 0.2 ->
                        sound = "moo-" + TextUtils2.twoDigits(RandomUtils.randomInt(1, 4))
                    type < 0.9 ->
                        sound = "rooster-" + TextUtils2.twoDigits(RandomUtils.randomInt(1, 3))
                    else ->
                        sound = "goat"
                }
                soundVolume = 1.0f
            }
        } else {
            // Volume rises over the first 15 seconds
            volume = elapsedTime.toFloat() / 15_000L
        }
        if (sound == null) {
            // During the ramp there is a 10% chance of pitch 15 (70%) or 5. Otherwise a pitch
            // comes from RANDOM_PITCHES, which excludes both.
            if (enabled && elapsedTime <= 15_000L && Math.random() < 0.1) {
                pitch = if (Math.random() < 0.7) 15 else 5
            } else {
                pitch = RANDOM_PITCHES[RandomUtils.randomInt(0, RANDOM_PITCHES.size - 1)]
            }
            soundVolume = 0.1f
            sound = "multi_tweet-" + TextUtils2.twoDigits(pitch)

            // Pitch 5 forces variant 1.0, so its index stays 0. Below 0.02, the higher index range
            // replaces the lower one.
            val variant = if (pitch == 5) 1.0 else Random.nextDouble()
            if (variant < 0.3f) {
                index = RandomUtils.randomInt(2, 5) - 1
                if (variant < 0.02f) {
                    index = RandomUtils.randomInt(5, 8) - 1
                }
            }
        }
        val task = ScheduledSound(this, sound, soundVolume, index, random)
        getQueue().schedule(task)
        scheduled = task

    }

    private fun playSound(s: String, volume: Float, variant: Int) {
        val uri = "yolib/" + s
        val pitch = RandomUtils.randomFloat(-1.0f, 1.0f)
        // Example: a tweet 7.5 s in, not quiet, gives the random factor 0.2–1.2 × 1 × 0.1 × 0.5
        // ramp = 0.01–0.06.
        val volume2 = ((0.1f + 0.5f * Math.random()) * 2.0f * getVolume() * volume * this.volume).toFloat()
        checkNotNull(getPlayer()).play(uri, volume2, pitch, variant)
    }

    override fun onStart() {
        startTime = nowMillis()
        scheduleNextSound()
    }

    override fun onStop() {
        if (scheduled != null) {
            getQueue().remove(scheduled!!)
        }
    }

    class ScheduledSound(
        private val animal: AnimalSoundPlayer,
        private val sound: String,
        private val volume: Float,
        private val variant: Int,
        delay: Long
    ) : ScheduledTask(delay) {
        override fun run(cancelled: Boolean) {
            // Cleared first so onStop never removes a task that has already run. scheduleNextSound
            // then sets the new pending task.
            animal.scheduled = null
            if (cancelled) {
                return
            }
            animal.playSound(sound, volume, variant)
            animal.scheduleNextSound()
        }
    }

    companion object {
        private val RANDOM_PITCHES = intArrayOf(1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14)
    }
}
