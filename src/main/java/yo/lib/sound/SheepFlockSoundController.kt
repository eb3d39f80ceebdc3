package yo.lib.sound

import app.sound.AmbientSound
import yo.lib.mp.gl.sound.SoundBase
import yo.lib.mp.gl.sound.SoundContext

/**
 * The sheep flock on the meadow: a loop heard by day outside winter, without precipitation, at
 * the pan given.
 */
class SheepFlockSoundController(soundContext: SoundContext) : SoundBase(soundContext) {
    private val player: AmbientSound = AmbientSound.create(soundContext.soundManager, "yolib/sheep_flock_loop_1")

    init {
        player.setLooping(true)
        soundContext.addPlayer(player)
    }

    fun setPan(value: Float) {
        player.setPan(value)
    }

    fun update() {
        val on = soundContext.isDay && !soundContext.isWinter() && soundContext.precipitationIntensity == null
        player.setEnabled(on)
        if (on) player.setVolume(0.3f)
    }
}
