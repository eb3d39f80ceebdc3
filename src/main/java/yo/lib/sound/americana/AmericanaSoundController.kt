/*
 * Plays the Americana landscape's ambient and wind sounds through one shared SoundContext, and
 * re-applies the model when the sun's elevation actually moves. Changes arrive through the
 * landscape change event once start() subscribes. Initial or forced deltas always refresh and
 * cache the elevation, while astro deltas refresh only if the elevation differs from the cached
 * value. reflectModel() refreshes the context and resets the wind volume, and dispose() releases
 * the ambient controller, wind and context after unsubscribing.
 */
package yo.lib.sound.americana

import app.time.SoundScheduler
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import wind.WindModel
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSound
import landscape.LandscapeContext
import landscape.LandscapeContextDelta

class AmericanaSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    /**
     * Holds NaN until the first initial or forced delta. NaN never equals any number, so an astro
     * delta arriving before then still triggers a refresh.
     */
    private var currentSunElevation = Double.NaN

    private val soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)

    private val ambientController = AmericanaAmbientSoundController(soundContext)

    private val windController = WindSound(soundContext, windModel)

    init {
        // This init block runs after the property initializers above it, so the scheduler is
        // assigned after the ambient and wind objects were built on this context.
        soundContext.scheduler = SoundScheduler()
        windController.enabled = false
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta = event.delta as LandscapeContextDelta
            if (delta.initial || delta.forced) {
                currentSunElevation = landscapeContext.model.astro.sunMoonState.sun.elevation.toDouble()
                reflectModel()
                return
            }
            val modelDelta = delta.modelDelta
            if (modelDelta != null && modelDelta.astro) {
                val elevation = landscapeContext.model.astro.sunMoonState.sun.elevation
                // Skips astro changes that leave the elevation unchanged; for example, a cached
                // 12.5 and a new 12.5 cause no refresh.
                if (currentSunElevation != elevation) {
                    currentSunElevation = elevation
                    reflectModel()
                }
            }
        }
    }

    private fun reflectModel() {
        soundContext.refresh()
        windController.resetVolume()
    }

    fun dispose() {
        landscapeContext.changeEvent.remove(onLandscapeContextChange)
        ambientController.dispose()
        windController.dispose()
        soundContext.dispose()
    }

    fun start() {
        landscapeContext.changeEvent.add(onLandscapeContextChange)
        reflectModel()
    }

    fun setPlay(play: Boolean) {
        soundContext.setPaused(!play)
    }
}
