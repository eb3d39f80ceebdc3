package app.sound

import android.content.Context
import android.media.AudioManager
import sound.SoundManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.SoundOptions

/**
 * The app's sound manager on Android: starts at the volume of the sound options, gives the
 * system AudioManager to the players, and saves a changed volume back to the options.
 */
class AudioSoundManager(context: Context, assetsPath: String) : SoundManager(assetsPath) {
    val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    init {
        volume = SoundOptions.volume
    }

    fun save() {
        SoundOptions.volume = volume
        YoModel.options.apply()
    }
}
