/*
 * Plays a short clip through a shared SoundPool. soundId names the loaded sample and streamId
 * names the current playback instance, with 0 meaning none. Play, stop, pause, volume and pan
 * requests are posted to the worker thread and ignored once the clip is disposed. The first play
 * starts loading, and onLoadFinished starts the stream if play is still requested. Volume changes
 * from the clip or from the manager's onChange recompute per-side gains and reapply the pause
 * state.
 */
package app.sound

import android.media.AudioManager
import android.media.SoundPool
import app.sound.PlayableClip
import audio.SoundLoadTask
import app.core2.getWorkerThread
import app.core2.logInfo
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.EventListener

class SoundPoolSound(private val pool: SoundPlayer, private val path: String) : PlayableClip() {
    private var streamId: Int = 0
    /**
     * Remembers a play request made before loading finished, so onLoadFinished can start the
     * stream. doStop clears it.
     */
    private var playRequested = false
    private var paused: Boolean = false
    /**
     * Stays -1 until the load task stores the id returned by SoundPool.load.
     */
    private var soundId: Int = -1
    private val stateListener: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(e: Any) {
            if (isDisposed) return
            updateVolume()
        }
    }

    private fun getSoundPool(): SoundPool {
        return pool.soundPool
    }

    private fun startStream() {
        // The stream starts at the full gain that updateVolume applies; the manager volume only
        // applies to music-stream pools, so an alarm (STREAM_ALARM) rings with scene sounds muted
        val managerVolume = if (pool.streamType == AudioManager.STREAM_MUSIC) pool.manager.volume else 1.0f
        val leftVolume = min(1.0f, max(0.0f, 2 * ((1.toFloat() - pan) / 2 * volume) * managerVolume))
        val rightVolume = min(1.0f, max(0.0f, 2 * ((1.toFloat() + pan) / 2 * volume) * managerVolume))
        // The loop count and rate come from the clip's own fields. The returned stream id replaces
        // any earlier one.
        streamId = getSoundPool().play(soundId, leftVolume, rightVolume, 0, loop, rate)
        // A clip paused before its stream existed starts paused.
        if (paused) {
            getSoundPool().pause(streamId)
        }
        if (path.contains("rain")) {
            logInfo("rain sound started, volume=" + leftVolume)
        }
    }

    init {
        getWorkerThread().post {
            pool.manager.onChange.add(stateListener)
        }
    }

    override fun dispose() {
        // Only the owning clip disposes the shared pool. Stopping the stream and removing the
        // listener run later on the worker thread.
        if (isPoolOwner) {
            pool.dispose()
        }
        getWorkerThread().post {
            pool.manager.onChange.remove(stateListener)
            if (getStreamId() != 0) {
                getSoundPool().stop(getStreamId())
                setStreamId(0)
            }
        }
    }

    override fun createLoadTask(): SoundLoadTask {
        getWorkerThread().assertThread()
        return SoundPoolLoadTask(pool, this, this.path)
    }

    private fun updateVolume() {
        getWorkerThread().assertThread()
        // Gains are clamped to 0..1. Pan -1 with volume 1 and manager volume 1 gives left min(1,
        // 2) = 1 and right 0.
        val leftVolume = min(1.0f, max(
            0.0f,
            2 * ((1.toFloat() - pan) / 2 * volume) * pool.manager.volume
        ))
        val rightVolume = min(1.0f, max(
            0.0f,
            2 * ((1.toFloat() + pan) / 2 * volume) * pool.manager.volume
        ))
        if (streamId != -1) {
            getSoundPool().setVolume(streamId, leftVolume, rightVolume)
        }
        // Rechecked so that a volume of zero pauses the stream and a raised volume resumes it.
        updatePauseState()
    }

    private fun applyPaused(value: Boolean) {
        // The flag changes even when no stream exists, so a later startStream honours it.
        if (paused == value) return
        paused = value
        if (!paused) {
            if (getStreamId() == 0) return
            getSoundPool().resume(getStreamId())
        } else {
            if (getStreamId() == 0) return
            getSoundPool().pause(getStreamId())
        }
    }

    private fun updatePauseState() {
        // The stream is held paused while the clip is paused or its volume is zero.
        var paused = paused || volume <= 0.0f
        if (getStreamId() == 0) return
        if (paused) {
            getSoundPool().pause(getStreamId())
        } else {
            getSoundPool().resume(getStreamId())
        }
    }

    override fun doVolumeChange(volume: Float) {
        getWorkerThread().post {
            if (isDisposed) return@post
            updateVolume()
        }
    }

    override fun doPanChange(pan: Float) {
        getWorkerThread().post {
            if (isDisposed) return@post
            updateVolume()
        }
    }

    override fun doPauseChange(value: Boolean) {
        getWorkerThread().post {
            if (isDisposed) return@post
            if (paused == value) return@post
            applyPaused(value)
            updatePauseState()
        }
    }

    override fun doPlay() {
        getWorkerThread().post {
            if (isDisposed) return@post
            // A single-instance clip ignores play while a stream exists or a request is pending.
            if (isSingleInstance && getStreamId() != 0) return@post
            if (isSingleInstance && isPlayRequested()) return@post
            setPlayRequested(true)
            // Before the load finishes, play only makes sure loading has started; onLoadFinished
            // then starts the stream. After a failed load, the request stays set but nothing
            // plays.
            if (!loadTask.isFinished) {
                if (!loadTask.isRunning) {
                    loadTask.start()
                }
                return@post
            }
            if (!loadTask.isSuccess()) return@post
            startStream()
        }
    }

    fun onLoadFinished(task: SoundPoolLoadTask) {
        if (task.isSuccess()) {
            // Posted and rechecked, because the clip may be disposed or stopped before this runs.
            getWorkerThread().post {
                if (isDisposed) return@post
                if (isPlayRequested()) {
                    startStream()
                }
            }
        }
    }

    override fun doStop() {
        getWorkerThread().post {
            if (isDisposed) return@post
            // Without a pending request there is nothing to stop.
            if (!isPlayRequested()) return@post
            setPlayRequested(false)
            if (getStreamId() != 0) {
                getSoundPool().stop(getStreamId())
                setStreamId(0)
            }
        }
    }

    fun getSoundId(): Int {
        return soundId
    }

    fun getStreamId(): Int {
        return streamId
    }

    fun isPlayRequested(): Boolean {
        return playRequested
    }

    fun setSoundId(value: Int) {
        soundId = value
    }

    fun setPlayRequested(value: Boolean) {
        playRequested = value
    }

    fun setStreamId(value: Int) {
        streamId = value
    }
}
