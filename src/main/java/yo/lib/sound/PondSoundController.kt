package yo.lib.sound

import app.sound.AmbientSound
import yo.lib.mp.gl.sound.SoundBase
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundVolumeMapper

/**
 * The frogs of the pond: a loop heard on warm evenings and nights outside winter, without
 * precipitation.
 */
class PondSoundController(soundContext: SoundContext) : SoundBase(soundContext) {
    private val player: AmbientSound = AmbientSound.create(soundContext.soundManager, "yolib/frogs_loop_1")

    init {
        player.setLooping(true)
        soundContext.addPlayer(player)
    }

    fun update() {
        var volume = Float.NaN
        // An unknown (NaN) temperature lets them play; a known one must be above 10.
        val warm = soundContext.temperature.isNaN() || soundContext.temperature > 10f
        if (!soundContext.isWinter() && !soundContext.isDay && soundContext.precipitationIntensity == null && warm) {
            volume = SoundVolumeMapper.toVolume(soundContext.sunState)
        }
        player.setEnabled(!volume.isNaN())
        if (!volume.isNaN()) player.setVolume(volume * 0.01f)
    }
}
