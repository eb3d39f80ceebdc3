/*
 * Plays bird tweets at random gaps, with a rate and an on/off state taken from sun elevation and
 * weather in SoundContext. update() works out a volume factor and acts only when it changes: it
 * cancels the pending task and, if the factor is a number, starts a new chain. Each BirdSoundTask
 * plays its clip through the shared pool and then schedules the next one, so a chain keeps one
 * pending task, which currentTask tracks for cancelling. soundContext.scheduler must be non-null
 * whenever a task is scheduled or cancelled.
 */
package yo.lib.mp.gl.sound

import random.RandomSource
import app.time.ScheduledTask
import random.RandomUtils
import app.util2.AngleUtils
import app.util2.TextUtils2

class BirdSound(soundContext: SoundContext) : SoundBase(soundContext) {
    /**
     * NaN means silent. Otherwise it scales the usual gap: a random 0.5 with lastVolume 2 gives
     * 0.5*5000*2 = 5000.
     */
    private var lastVolume = Float.NaN
    private var currentTask: ScheduledTask? = null

    private fun playSound(name: String, volumeParam: Int) {
        val path = "yolib/$name"
        val pan = RandomUtils.nextFloat(-1.0f, 1.0f)
        // With a random value of 0.5, volume is (0.25+0.1)*0.4 = 0.14.
        val volume = (0.5f * RandomSource.nextFloat() + 0.1f) * 0.2f * 2.0f
        pool.play(path, volume, pan, volumeParam)
    }

    private fun scheduleSound() {
        // About 1 call in 100 takes a delay of up to 20000 that ignores lastVolume.
        val interval = if (RandomSource.nextFloat() < 0.01f) {
            (RandomSource.nextFloat() * 20000.0f).toLong()
        } else {
            (RandomSource.nextFloat() * 5000.0f * lastVolume).toLong()
        }
        val volumeParam: Int
        // Clips 5 and 15 are left out of soundIndices and come only from this rare 2% branch,
        // which picks 15 seventy percent of the time.
        if (RandomSource.nextFloat().toDouble() < 0.98) {
            volumeParam = soundIndices[RandomUtils.nextInt(0, soundIndices.size - 1)]
        } else {
            volumeParam = if (RandomSource.nextFloat().toDouble() < 0.7) 15 else 5
        }
        val twoDigits = TextUtils2.twoDigits(volumeParam)
        val soundName = "multi_tweet-$twoDigits"
        // Clip 5 always gets 0. Otherwise about 30% of picks get nextInt(2,5)-1, and under 2% get
        // nextInt(5,8)-1 instead.
        val panParam = if (volumeParam == 5) {
            0
        } else {
            val r = RandomSource.nextFloat()
            if (r < 0.3f) {
                val n = RandomUtils.nextInt(2, 5)
                if (r < 0.02f) RandomUtils.nextInt(5, 8) - 1 else n - 1
            } else 0
        }
        // The task takes panParam as its volumeParam, so that value reaches pool.play as the
        // fourth argument. The clip number appears only in the name.
        val task = BirdSoundTask(interval, soundName, panParam)
        checkNotNull(soundContext.scheduler).schedule(task)
        currentTask = task
    }

    fun update() {
        val sunState = soundContext.sunState
        // An unknown or non-positive sun elevation gives NaN, which keeps the birds silent.
        var volume = if (!sunState.isNaN() && sunState > 0.0) {
            AngleUtils.mapRange(sunState.toFloat(), 0.0f, 8.0f, 10.0f, 1.0f) * 1.0f
        } else {
            Float.NaN
        }
        val intensity = soundContext.precipitationIntensity
        if (intensity != null) {
            // Birds only sing in light rain
            if (intensity == "light") volume *= 2.0f else volume = Float.NaN
        }
        if (soundContext.temperature < 0.0f) volume = Float.NaN
        if (soundContext.windSpeed > 12.0f) volume = Float.NaN
        // A season of winter or naked silences birds, whatever the other inputs are.
        if (volume.isNaN() || soundContext.season == "winter" || soundContext.season == "naked") {
            volume = Float.NaN
        }
        // Both values are Float, so NaN never equals NaN. While silent, this check never returns,
        // and the cancel below runs on every call.
        if (lastVolume == volume) return
        lastVolume = volume
        // The old chain is cancelled before a new one starts, so two chains never overlap after a
        // change.
        currentTask?.let { checkNotNull(soundContext.scheduler).cancel(it) }
        if (!volume.isNaN()) scheduleSound()
    }

    private inner class BirdSoundTask(interval: Long, private val soundName: String, private val volumeParam: Int) : ScheduledTask(interval) {
        override fun run(cancelled: Boolean) {
            // The reference is cleared before the cancelled check, so a cancelled task also drops
            // out of currentTask.
            currentTask = null
            if (cancelled) return
            playSound(soundName, volumeParam)
            scheduleSound()
        }
    }

    companion object {
        private val soundIndices = intArrayOf(1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14)
    }
}
