/*
 * Plays one ambient sound through an Android MediaPlayer, loads it asynchronously, and starts or
 * pauses it as activity, enablement and the manager's volume change. The nested load task sets the
 * data source and prepares the player. Once it finishes with success, isReady becomes true and the
 * finish callback in load() pushes volume and play state to the player. Every setter funnels into
 * updateVolume or updatePlaying, which recompute from the stored fields. The manager's onChange
 * listener reruns both. dispose releases the player, detaches that listener and cancels a running
 * load.
 */
package app.sound

import android.media.AudioAttributes
import android.media.MediaPlayer
import app.sound.AmbientSound
import sound.SoundManager
import app.core2.AppContext
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logException
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import i18n.Strings

class MediaPlayerSound(manager: SoundManager, private val path: String) : AmbientSound(manager) {
    private var active: Boolean = false
    /**
     * Becomes true only when updatePlaying passes true, and that needs isReady, so each switch to
     * true reaches player.start().
     */
    private var playing: Boolean = false
    private var enabled = true
    private var volume = 1f
    /**
     * Pan runs from -1 (left) to 1 (right) once set through setPan. The initial 0.5 leans right:
     * with volume 1 and manager volume 1 it gives left 0.5 and right 1.5.
     */
    private var pan = 0.5f
    private var leftVolume = 0.5f
    private var rightVolume = 0.5f
    private val listener = PlaybackListener()
    /**
     * Only logs the error. Returning false tells MediaPlayer the error was not handled, so it goes
     * on to its completion callback.
     */
    private val errorListener = MediaPlayer.OnErrorListener { mp, what, extra ->
        logError("MediaPlayer error, what=$what, extra=$extra")
        false
    }
    private var player: MediaPlayer = MediaPlayer()
    val loader: MediaPlayerLoadTask

    /**
     * Gives the shared player its data source and prepares it. The task succeeds only when the
     * prepared callback fires, and fails if the source cannot be set.
     */
    class MediaPlayerLoadTask(private val path: String, private val native: MediaPlayer) : Task2() {
        override fun doStart() {
            var path: String = path
            // Relative paths and "assets://" paths are opened from the app assets
            val isAssetPlayback = !path.contains("://") && !path.startsWith("/")
            var isAssetPath = if (isAssetPlayback) true else path.startsWith("assets://")
            if (!isAssetPlayback && isAssetPath) {
                path = path.substring("assets://".length)
            }
            try {
                if (isAssetPath) {
                    val afd = AppContext.context.assets.openFd(path)
                    // use closes the asset descriptor once setDataSource returns. The offset and
                    // length select the sound within the packed asset file.
                    afd.use { native.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                } else {
                    native.setDataSource(path)
                }
            } catch (e: IllegalArgumentException) {
                errorFinish(RsError("error", Strings.get("Error")))
                return
            } catch (e: IllegalStateException) {
                errorFinish(RsError("error", Strings.get("Error")))
                return
            } catch (e: IOException) {
                errorFinish(RsError("error", Strings.get("Error")))
                return
            }
            // The listener is set only after the source succeeds. prepareAsync returns at once, so
            // doStart leaves the task running until preparation completes.
            native.setOnPreparedListener(this.preparedListener)
            try {
                native.prepareAsync()
            } catch (e: Exception) {
                CrashReporter.report(e)
                native.setOnPreparedListener(null)
            }
        }

        private val preparedListener: MediaPlayer.OnPreparedListener =
            MediaPlayer.OnPreparedListener {
                // Cleared before done() so this listener finishes the task only once.
                native.setOnPreparedListener(null)
                this@MediaPlayerLoadTask.done()
            }
    }

    private inner class PlaybackListener : EventListener<Any> {
        override fun onEvent(e: Any) {
            updatePlaying()
            updateVolume()
        }
    }

    /**
     * The early return stops repeated calls from restarting or re-pausing the player. When the
     * player is not ready, the flag changes but the player is left untouched.
     */
    private fun setPlayerPlaying(value: Boolean) {
        if (value == isPlaying()) return
        playing = value
        if (!value) {
            if (this.isReady) {
                val player = this@MediaPlayerSound.player
                try {
                    player.pause()
                } catch (e: IllegalStateException) {
                    CrashReporter.report(e)
                }
            }
            return
        }
        if (!this.isReady) return
        val player = this@MediaPlayerSound.player
        try {
            player.start()
        } catch (e: IllegalStateException) {
            CrashReporter.report(e)
        }
    }

    private fun updateVolume() {
        // Each side takes its share of the pan times volume, doubled so a centred pan gives full
        // gain, then scaled by the manager's volume. Pan 0, volume 0.8 and manager 0.5 give
        // 2*0.5*0.8*0.5 = 0.4 per side. The gains are stored even before loading, so they can be
        // applied once the player is ready.
        leftVolume =
            2 * max(0.0f, (1.toFloat() - this.pan) / 2 * volume) * this@MediaPlayerSound.manager.volume
        rightVolume =
            2 * max(0.0f, (1.toFloat() + this.pan) / 2 * volume) * this@MediaPlayerSound.manager.volume
        if (!this.isReady) return
        val player = this@MediaPlayerSound.player
        try {
            player.setVolume(leftVolume, rightVolume)
        } catch (e: IllegalStateException) {
            logException(e)
        }
    }

    private fun updatePlaying() {
        // Playback needs all four conditions: active, loaded, enabled and a non-zero manager
        // volume. A muted manager pauses the player rather than only silencing it.
        setPlayerPlaying(active && this.isReady && isEnabled() && this@MediaPlayerSound.manager.volume > 0.0f)
    }

    init {
        player.setAudioAttributes(AudioAttributes.Builder().apply { setLegacyStreamType(3) }.build())
        player.setOnErrorListener(errorListener)
        // The loader prepares this same player instance, so a successful load readies the player
        // used here.
        this.loader = MediaPlayerLoadTask(this.path, this.player)
        updateVolume()
        // The listener is added on the worker thread, the same thread where dispose removes it.
        getWorkerThread().post {
            manager.onChange.add(this.listener)
        }
    }

    override fun dispose() {
        player.setOnErrorListener(null)
        player.release()
        getWorkerThread().post {
            this@MediaPlayerSound.manager.onChange.remove(this.listener)
        }
        if (loader.isRunning) {
            loader.cancel()
        }
    }

    override fun isPlaying(): Boolean = playing

    override fun getPosition(): Float {
        if (!this.isReady) return 0.0f
        // currentPosition is in milliseconds, so 2500 ms returns 2.5 seconds.
        return player.currentPosition * 0.001f
    }

    override fun load() {
        // Starts the loader at most once; calls made while it is running or after it has finished
        // do nothing. The one-shot callback applies volume and play state only on success.
        if (!loader.isRunning && !loader.isFinished) {
            loader.onFinishSignal.addOnce {
                if (loader.isSuccess) {
                    updateVolume()
                    updatePlaying()
                }
            }
            loader.start()
        }
    }

    override fun setActive(z: Boolean) {
        if (active == z) return
        if (!z) {
            active = false
            updatePlaying()
            return
        }
        // load() runs before active is set. updatePlaying stays false until the loader succeeds,
        // and then the loader's finish callback starts playback.
        load()
        active = true
        updatePlaying()
    }

    override fun setLooping(z: Boolean) {
        player.setLooping(z)
    }

    override fun setPan(value: Float) {
        if (pan == value) return
        // Clamped to -1..1, e.g. 1.5 is stored as 1.
        pan = min(1.0f, max(-1.0f, value))
        updateVolume()
    }

    override fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        updatePlaying()
    }

    override fun setVolume(value: Float) {
        if (volume == value) return
        volume = value
        // Clamped to 0..1 before the gains are recomputed.
        volume = min(1.0f, max(0.0f, value))
        updateVolume()
    }

    override fun getPan(): Float = pan

    override fun getVolume(): Float = volume

    override fun isEnabled(): Boolean = enabled

    /**
     * Ready means the loader finished with success. A failed or cancelled load keeps every guarded
     * player call skipped.
     */
    private val isReady: Boolean get() = loader.isFinished && loader.isSuccess
}
