/*
 * Keeps a wind loop's volume in step with WindModel speed. A listener added in init reapplies the
 * volume on each changed event, and dispose() removes it. resetVolume() sets the multiplier to 1,
 * applies it and starts the loop.
 */
package yo.lib.mp.gl.sound

import app.sound.PlayableClip
import app.sound.SoundHandle
import app.util2.AngleUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.EventListener
import wind.WindModel

class WindSound(
    soundContext: SoundContext,
    private val windModel: WindModel
) {
    private var loop: PlayableClip = SoundHandle.create(soundContext.soundManager, "yolib/wind_loop_1.ogg")
    var enabled: Boolean = true
    private val windListener: EventListener<Any>
    /**
     * Multiplier on the speed-based volume. It starts at 0, so the loop stays silent until
     * resetVolume().
     */
    private var lastWind = 0.0f

    private fun applyWindVolume() {
        // A NaN multiplier leaves the loop at its last volume.
        if (lastWind.isNaN()) return
        val speed = windModel.speed()
        // Volume follows the squared wind speed, clamped to 0..1
        val volume = min(
            1.0f,
            max(0.0f, AngleUtils.mapRange(abs(speed * speed), 4.0f, 400.0f, 0.08f, 1.0f) * lastWind)
        )
        loop.setVolume(volume)
    }

    /**
     * The listener goes first, so no change event reaches the loop after it is disposed.
     */
    fun dispose() {
        windModel.changed.removeListener(windListener)
        loop.dispose()
    }

    fun resetVolume() {
        lastWind = 1.0f
        applyWindVolume()
        loop.start()
    }

    init {
        // Registering the loop lets SoundContext pause it along with the other sounds.
        soundContext.addLoop(loop)
        windListener = object : EventListener<Any> {
            override fun onEvent(event: Any) {
                applyWindVolume()
            }
        }
        windModel.changed.addListener(windListener)
    }
}
