/*
 * Builds the landscape's ambient sound set on one SoundContext and re-tunes it when the landscape
 * changes. The constructor wraps the context's sound manager, attaches WindSound, BirdSound,
 * DogSound, RoosterSound and CricketsSound objects plus a looping clip, and prepares a change
 * listener. start registers that listener and runs a first refresh; dispose removes it before
 * releasing wind, the context and the loop. Each refresh resets the shared context first and then
 * updates every source in a fixed order, while setPlaying only toggles the shared pause state.
 */
package app.syvezo

import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import app.sound.PlayableClip
import app.sound.SoundHandle
import app.time.SoundScheduler
import wind.WindModel
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.sound.BirdSound
import yo.lib.mp.gl.sound.CricketsSound
import yo.lib.mp.gl.sound.DogSound
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSound

class AmbientSoundController(
    private val landscapeContext: LandscapeContext,
    windModel: WindModel
) {
    private var soundManager: SoundContext
    private var windSound: WindSound

    private val mixer: BirdSound

    private val effects: DogSound
    private val ambientEffects: RoosterSound

    private val weatherSound: CricketsSound
    private val loopTrack: PlayableClip
    private val weatherListener: EventListener<DeltaEvent>

    init {
        // Throws if the landscape context has no sound manager, so a controller can't be built
        // without one.
        val sounds = landscapeContext.soundManager ?: throw IllegalStateException("Required value was null.")
        soundManager = SoundContext(sounds, landscapeContext)
        windSound = WindSound(soundManager, windModel)

        // Reads the same manager again with the same null check; the loop clip is created from
        // this raw manager, not from the SoundContext wrapper.
        val naked =
            landscapeContext.soundManager ?: throw IllegalStateException("Required value was null.")
        // A fresh scheduler is set on the context before any of the sound objects below are built
        // from it.
        soundManager.scheduler = SoundScheduler()
        mixer = BirdSound(soundManager)
        effects = DogSound(soundManager)
        ambientEffects = RoosterSound(soundManager)
        weatherSound = CricketsSound(soundManager)

        // loop track
        loopTrack = SoundHandle.create(naked, "yolib/naked_loop_2.ogg")
        soundManager.addLoop(loopTrack)
        // The listener is only created here; it receives nothing until start adds it to onChange.
        weatherListener = object : EventListener<DeltaEvent> {
            override fun onEvent(e: DeltaEvent) {
                // The cast throws ClassCastException if an onChange event carries any other delta
                // type.
                val delta = e.delta as LandscapeContextDelta
                // Weather or season changes refresh at once and return, so one event never
                // triggers a second refresh from the moment check.
                if (delta.weather || delta.season) {
                    refreshSounds()
                    return
                }

                // A moment change refreshes only when its astro flag is set; other time changes
                // leave the sounds as they are.
                if (delta.moment != null) {
                    if (delta.moment!!.astro) {
                        refreshSounds()
                    }
                }
            }
        }
    }

    /**
     * Resets the shared context first, then the wind volume and the loop, and updates the
     * remaining sources last so they work from the refreshed context.
     */
    private fun refreshSounds() {
        soundManager.refresh()
        windSound.resetVolume()
        loopTrack.setVolume(0.0f)
        // The clamp keeps the pan within 0..1; with the constant 0.02 it yields 0.02.
        loopTrack.setPan(
            min(
                1.0f,
                max(0.0f, 0.02f)
            )
        )
        loopTrack.play()
        mixer.update()
        effects.update()
        ambientEffects.update()
        weatherSound.update()
    }

    fun dispose() {
        // The listener goes first so no change event can call refreshSounds while the sounds are
        // being released.
        landscapeContext.onChange.remove(weatherListener)
        windSound.dispose()
        soundManager.dispose()
        loopTrack.stop()
    }

    fun start() {
        // The listener is added before the first refresh, so changes arriving from here on are
        // handled too.
        landscapeContext.onChange.add(weatherListener)
        refreshSounds()
    }

    fun setPlaying(play: Boolean) {
        // The paused value is the inverse of the play flag.
        soundManager.setPaused(!play)
    }
}
