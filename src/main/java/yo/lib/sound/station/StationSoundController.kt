/*
 * Gives the station landscape its own sound context with a town ambient loop and a wind sound, and
 * ties it to the landscape context's change events. start subscribes and refreshes at once. After
 * that, an initial, forced or astro change refreshes the context and resets the wind volume.
 * setPlay pauses or resumes the whole context, and dispose unsubscribes before disposing the two
 * sounds and then the context they were added to.
 */
package yo.lib.sound.station

import app.time.SoundScheduler
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import wind.WindModel
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSound
import yo.lib.sound.town.TownAmbientSoundController

/**
 * The sounds of the station street: the town hum and the wind, refreshed when the sun moves.
 */
class StationSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    /**
     * The scheduler is set inside apply, so it is in place before the ambient and wind controllers
     * below receive the context.
     */
    private val soundContext = SoundContext(landscapeContext.soundManager, landscapeContext).apply {
        scheduler = SoundScheduler()
    }
    private val ambientController = TownAmbientSoundController(soundContext)
    private val windController = WindSound(soundContext, windModel).apply {
        enabled = false
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta = event.delta as LandscapeContextDelta
            val modelDelta = delta.modelDelta
            // A delta whose model delta is null refreshes only when it is initial or forced.
            if (delta.initial || delta.forced || (modelDelta != null && modelDelta.astro)) {
                reflectModel()
            }
        }
    }

    private fun reflectModel() {
        soundContext.refresh()
        windController.resetVolume()
    }

    fun start() {
        landscapeContext.changeEvent.add(onLandscapeContextChange)
        reflectModel()
    }

    fun setPlay(play: Boolean) {
        soundContext.setPaused(!play)
    }

    fun dispose() {
        // Removing the listener first keeps a late change event from refreshing a context that is
        // being disposed.
        landscapeContext.changeEvent.remove(onLandscapeContextChange)
        ambientController.dispose()
        windController.dispose()
        soundContext.dispose()
    }
}
