package app.sound

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import app.core2.getWorkerThread
import rs.lib.mp.event.EventSignal
import sound.SoundManager

/**
 * A SoundPool of one audio stream type and its clips by path. Loads are reported to onSoundLoad on
 * the worker thread, where the clips work.
 */
class SoundPlayer(val manager: SoundManager, val streamType: Int = AudioManager.STREAM_MUSIC) {
    val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(MAX_STREAMS)
        .setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(streamType).build())
        .build()

    val onSoundLoad = EventSignal<AndroidSoundLoadEvent>()

    private val clips = HashMap<String, SoundPoolSound>()

    init {
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            getWorkerThread().post { onSoundLoad.dispatch(AndroidSoundLoadEvent(sampleId, status)) }
        }
    }

    fun registerSound(sound: SoundPoolSound, soundId: Int, path: String) {
        clips[path] = sound
    }

    /** Plays the clip at path (loading it first if needed) with the given volume, pan and loop count. */
    fun play(path: String, volume: Float, pan: Float, loop: Int) {
        val clip = clips.getOrPut(path) { SoundPoolSound(this, path) }
        clip.volume = volume
        clip.pan = pan
        clip.loop = loop
        clip.play()
    }

    /** Pauses or resumes every stream of the pool. */
    fun setPaused(paused: Boolean) {
        if (paused) soundPool.autoPause() else soundPool.autoResume()
    }

    fun dispose() {
        for (clip in clips.values) clip.stop()
        clips.clear()
        soundPool.release()
    }

    companion object {
        private const val MAX_STREAMS = 8
    }
}
