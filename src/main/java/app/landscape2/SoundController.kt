/*
 * Plays a looping airport ambient sound through a SoundContext with its own scheduler, and
 * refreshes playback when the landscape context changes. Construct it, then call start to
 * subscribe to changeEvent and apply the first state. setPlay pauses or resumes the whole sound
 * context, and dispose releases the sounds and unsubscribes.
 */
package app.landscape2

import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import app.sound.AmbientSound
import app.time.SoundScheduler
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.sound.SoundContext

class SoundController(private val context: LandscapeContext) {

    private val sounds: SoundContext
    private val ambientSound: AmbientSound
    private val listener: EventListener<DeltaEvent>

    private fun applyVolume() {
        val isPlaying = !1f.isNaN()
        ambientSound.setPlaying(isPlaying)
        if (isPlaying) {
            ambientSound.setVolume(0.8f)
        }
        // Throws IllegalStateException when the scheduler is null; init assigns one before any
        // call can reach this point.
        val scheduler = sounds.scheduler ?: throw IllegalStateException("Required value was null.")
        scheduler.update()
    }

    init {
        val soundManager = context.soundManager
        sounds = SoundContext(soundManager, context)
        sounds.scheduler = SoundScheduler()
        ambientSound = AmbientSound.create(soundManager, "yolib/airport_ambient_loop_1")
        ambientSound.setLooping(true)
        sounds.addPlayer(ambientSound)
        // The listener reapplies volume on a full update or a season change, and otherwise only
        // when the delta carries a moment with astro data.
        listener = object: EventListener<DeltaEvent> {
            override fun onEvent(event: DeltaEvent?) {
                event as DeltaEvent
                val delta = event.data as LandscapeContextDelta
                if (delta.fullUpdate || delta.seasonChanged) {
                    applyVolume()
                    return
                }
                val moment = delta.moment
                if (moment != null && moment.astro != null) {
                    applyVolume()
                }
            }
        }
    }

    fun dispose() {
        sounds.dispose()
        context.changeEvent.removeEventListener(listener)
    }

    fun start() {
        // The listener is attached here rather than in init, so a controller that was never
        // started receives no change events.
        context.changeEvent.addEventListener(listener)
        applyVolume()
    }

    fun setPlay(value: Boolean) {
        sounds.setPaused(!value)
    }
}
