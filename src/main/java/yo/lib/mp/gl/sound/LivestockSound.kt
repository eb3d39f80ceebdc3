/*
 * Plays horse or cow sounds, picked by type, through its own scheduler and pool. Neither is
 * registered with SoundContext, so the owner must call setPaused and stop itself. start() sets the
 * average gap and schedules the first task. Each task plays its clip and then schedules the next,
 * and volumeSource, when set, supplies the pan.
 */
package yo.lib.mp.gl.sound

import app.sound.SoundHandle
import sound.SoundManager
import app.sound.SoundPoolFactory
import app.sound.VolumeSource
import app.time.ScheduledTask
import app.time.SoundScheduler
import random.RandomUtils
import random.RandomSource
class LivestockSound(
    soundManager: SoundManager,
    private val type: Int
) {
    private val scheduler = SoundScheduler()
    private var interval = 0.0f
    private var pool: SoundHandle = SoundPoolFactory.create(soundManager)
    private var volumeSource: VolumeSource? = null
    private var task: ScheduledTask? = null

    private fun scheduleNextSound() {
        // The delay is spread evenly over 0 to 2*interval, so it averages interval. With 150000,
        // the largest delay is 300000.
        val delay = (RandomSource.nextFloat() * interval * 2).toLong()
        // type 0 is a horse, type 1 a cow
        val soundName: String? = when (type) {
            0 -> {
                // A horse gives the long neigh 5% of the time, a short neigh 15% and a snort 80%.
                val r = RandomSource.nextFloat().toDouble()
                when {
                    r < 0.05 -> "horse_neigh_long"
                    r < 0.2 -> RandomUtils.pick(neighSounds)
                    else -> RandomUtils.pick(snortSounds)
                }
            }
            1 -> RandomUtils.pick(mooSounds)
            else -> null
        }
        // Any pending task is cancelled before a new one is scheduled, so calling start() again
        // does not double the chain.
        task?.let { scheduler.cancel(it) }
        val soundTask = LivestockSoundTask(delay, soundName)
        scheduler.schedule(soundTask)
        task = soundTask
    }

    fun playSound(name: String?) {
        val path = "yolib/$name"
        // With no volumeSource, the sound plays centred.
        val panPos = volumeSource?.run() ?: 0.0f
        pool.play(path, 0.1f, panPos, 0)
    }

    fun stop() {
        // Pending tasks are cleared before the pool stops, so no queued sound plays afterwards.
        scheduler.clear()
        pool.stop()
    }

    fun setPaused(paused: Boolean) {
        scheduler.setPaused(paused)
        pool.setPaused(paused)
    }

    fun start() {
        interval = 150000.0f
        if (interval.isNaN()) return
        scheduleNextSound()
    }

    fun setVolumeSource(source: VolumeSource?) {
        volumeSource = source
    }

    private inner class LivestockSoundTask(interval: Long, private val soundName: String?) : ScheduledTask(interval) {
        override fun run(cancelled: Boolean) {
            task = null
            if (cancelled) return
            playSound(soundName)
            scheduleNextSound()
        }
    }

    companion object {
        val snortSounds = arrayOf("horse_snort-01", "horse_snort-02", "horse_snort-03")
        val neighSounds = arrayOf("horse_neigh-01", "horse_neigh-02")
        val mooSounds = arrayOf("moo-01", "moo-02", "moo-03", "moo-04")
    }
}
