package yo.lib.sound.town

import app.sound.AmbientSound
import yo.lib.mp.gl.sound.SoundBase
import yo.lib.mp.gl.sound.SoundContext

/**
 * The hum of the town: one loop that plays, with the context's pause state, until disposed.
 */
class TownAmbientSoundController(soundContext: SoundContext) : SoundBase(soundContext) {
    private val player: AmbientSound = AmbientSound.create(soundContext.soundManager, "yolib/town_ambient_loop_1")

    init {
        player.setLooping(true)
        player.setVolume(0.2f)
        soundContext.addPlayer(player)
    }

    /**
     * Stops the loop; the sound context, disposed after this, disposes the player.
     */
    fun dispose() {
        player.stop()
    }
}
