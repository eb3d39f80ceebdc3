/*
 * Gives alarm sound players a shared start/stop lifecycle. start requests transient audio focus on
 * the alarm stream, optionally vibrates, creates the SoundPlayer, activates the queue and then
 * calls onStart; stop reverses this. The playing flag makes repeated start or stop calls no-ops.
 * The player exists only between start and stop.
 */
package app.alarm2

import android.content.Context
import android.media.AudioManager
import android.os.Vibrator
import core.AppHolder
import sound.SoundManager
import app.sound.AudioSoundManager
import app.sound.SoundPlayer
import app.time.SoundScheduler

abstract class BaseSoundPlayer(private val soundManager: SoundManager) {
    @JvmField
    var quiet: Boolean = false
    @JvmField
    var vibrate: Boolean = false
    private var playing = false
    private var player: SoundPlayer? = null
    private val queue = SoundScheduler()
    @JvmField
    var enabled = true

    fun start() {
        if (playing) {
            return
        }
        playing = true
        // soundManager must be an AudioSoundManager, or this cast throws ClassCastException.
        val manager = soundManager as AudioSoundManager
        val context = AppHolder.holder.current().context
        manager.audioManager.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        // Vibrates only in normal or vibrate ringer mode. The pattern waits 500 ms, vibrates 500
        // ms, and repeats from index 0 until stop cancels it.
        if (vibrate && companion.isAudible(manager.audioManager)) {
            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(VIBRATE_PATTERN, 0)
        }
        player = SoundPlayer(soundManager, AudioManager.STREAM_ALARM)
        queue.setActive(true)
        onStart()
    }

    fun stop() {
        if (!playing) {
            return
        }
        playing = false
        // onStop runs before the queue is deactivated and the player disposed, so the subclass can
        // still remove its pending tasks.
        onStop()
        val manager = soundManager as AudioSoundManager
        manager.audioManager.abandonAudioFocus(null)
        (AppHolder.holder.current().context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).cancel()
        queue.setActive(false)
        if (player != null) {
            player!!.dispose()
        }
        player = null
    }

    protected abstract fun onStart()

    protected abstract fun onStop()

    fun getVolume(): Float {
        // Quiet mode scales every sound to one eighth.
        return (if (quiet) 0.125 else 1.0).toFloat()
    }

    protected fun getPlayer(): SoundPlayer? {
        return player
    }

    protected fun getQueue(): SoundScheduler {
        return queue
    }

    class RingerHelper
    {
        fun isAudible(audioManager: AudioManager): Boolean {
            return isRingerOn(audioManager)
        }

        private fun isRingerOn(audioManager: AudioManager): Boolean {
            return audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL || audioManager.ringerMode  == AudioManager.RINGER_MODE_VIBRATE
        }
    }

    companion object {
        private val VIBRATE_PATTERN = longArrayOf(500, 500)
        private val companion = RingerHelper()
    }
}
