/*
 * Drives a valley landscape's ambient sounds. One shared SoundContext feeds the wind, bird,
 * cricket and sheep sound objects, while a separate town clock plays chimes through its own
 * player. After start() subscribes to the landscape change event, each initial, forced or
 * astro-flagged change runs reflectModel(), which refreshes the context and updates those four
 * sources. setPlay() pauses or resumes the context and the clock together, and dispose()
 * unsubscribes before tearing down.
 */
package yo.lib.sound

import app.time.SoundScheduler
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import wind.WindModel
import yo.lib.mp.gl.sound.BirdSound
import yo.lib.mp.gl.sound.CricketsSound
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSound
import yo.lib.sound.town.TownClockSoundController
import landscape.LandscapeContext
import landscape.LandscapeContextDelta

class ValleySoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private val soundContext = SoundContext(landscapeContext.soundManager, landscapeContext).apply {
        scheduler = SoundScheduler()
    }

    private val windController = WindSound(soundContext, windModel).apply {
        enabled = false
    }

    private val birdMultiController = BirdSound(soundContext)

    private val cricketController = CricketsSound(soundContext)

    private val clockController = TownClockSoundController(landscapeContext.soundManager, landscapeContext).apply {
        // startSound() halves every volume and then multiplies it by this factor, so a default
        // chime plays at 1 × 0.5 × 0.1 = 0.05.
        volumeFactor = 0.1f
    }

    private val sheepFlockController = SheepFlockSoundController(soundContext).apply {
        setPan(0.5f)
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta = event.delta as LandscapeContextDelta
            // Initial and forced deltas refresh whatever parts of the model changed; any other
            // delta refreshes only when its model delta is flagged as astro.
            if (delta.initial || delta.forced) {
                reflectModel()
                return
            }
            val modelDelta = delta.modelDelta
            if (modelDelta != null && modelDelta.astro) {
                reflectModel()
            }
        }
    }

    private fun reflectModel() {
        soundContext.refresh()
        windController.resetVolume()
        birdMultiController.update()
        cricketController.update()
        sheepFlockController.update()
    }

    fun dispose() {
        // Unsubscribes first, so no later change event reaches reflectModel() while sound objects
        // are being disposed.
        landscapeContext.changeEvent.remove(onLandscapeContextChange)
        clockController.dispose()
        windController.dispose()
        soundContext.dispose()
    }

    fun setPlay(play: Boolean) {
        soundContext.setPaused(!play)
        clockController.setPlay(play)
    }

    fun start() {
        landscapeContext.changeEvent.add(onLandscapeContextChange)
        // Applies the current model at once instead of waiting for the first change event.
        reflectModel()
    }
}
