/*
 * Drives a looping crickets player that is registered with SoundContext for pausing and disposal.
 * update() enables it only at night outside winter, with no rain or hail, no overcast sky and a
 * temperature that is unknown or above 5.
 */
package yo.lib.mp.gl.sound

import app.sound.AmbientSound

class CricketsSound(soundContext: SoundContext) : SoundBase(soundContext) {
    private val player: AmbientSound = AmbientSound.create(soundContext.soundManager, "yolib/crickets_loop_1")

    init {
        player.setLooping(true)
        soundContext.addPlayer(player)
    }

    fun update() {
        // Needs SoundContext.refresh() to have set weather first.
        val weather = checkNotNull(soundContext.weather)
        var volume = Float.NaN
        if (!soundContext.isWinter() && !soundContext.isDay &&
            soundContext.precipitationIntensity == null && !weather.sky.isOvercast) {
            if (!soundContext.temperature.isNaN() && soundContext.temperature <= 5.0f) {
                // already NaN
            } else {
                volume = SoundVolumeMapper.toVolume(soundContext.sunState)
            }
        }
        player.setEnabled(!volume.isNaN())
        if (!volume.isNaN()) {
            // The mapped volume is scaled by 0.02, so an output of 50 gives 1.0.
            val vol = volume * 0.01f * 2.0f
            player.setVolume(vol)
        }
    }
}
