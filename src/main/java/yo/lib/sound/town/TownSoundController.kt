/*
 * Plays the town landscape's ambient and wind sounds through one shared SoundContext, and
 * refreshes them when the sun's elevation changes. start() subscribes to the landscape change
 * event and applies the model once. Initial or forced deltas always refresh and record the
 * elevation, while astro deltas refresh only when the elevation differs from the cached one.
 * setPlay() pauses the shared context, and dispose() unsubscribes before disposing the ambient
 * controller, wind and context.
 */
package yo.lib.sound.town

import app.time.SoundScheduler
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import wind.WindModel
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSound
import landscape.LandscapeContext
import landscape.LandscapeContextDelta

class TownSoundController {
    private val landscapeContext: LandscapeContext
    private var soundContext: SoundContext
    private var ambientController: TownAmbientSoundController
    private var windController: WindSound
    /**
     * Holds NaN until an initial or forced delta arrives. A NaN cache compares unequal to every
     * elevation, so the first astro delta before then always refreshes.
     */
    private var currentSunElevation = Double.NaN
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta = event.delta as LandscapeContextDelta
            if (delta.initial || delta.forced) {
                currentSunElevation = landscapeContext.model.astro.sunMoonState.sun.elevation
                reflectModel()
                return
            }
            val modelDelta = delta.modelDelta
            if (modelDelta != null && modelDelta.astro) {
                // The elevation is narrowed to Float and widened back before comparing and
                // caching, so changes smaller than Float precision count as no change; the initial
                // path stores the value without this rounding.
                val elevation = landscapeContext.model.astro.sunMoonState.sun.elevation.toFloat()
                if (currentSunElevation != elevation.toDouble()) {
                    currentSunElevation = elevation.toDouble()
                    reflectModel()
                }
            }
        }
    }

    constructor(landscapeContext: LandscapeContext, windModel: WindModel) {
        this.landscapeContext = landscapeContext
        soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
        ambientController = TownAmbientSoundController(soundContext)
        windController = WindSound(soundContext, windModel)
        // The scheduler is set only after the ambient and wind objects were built on this context.
        soundContext.scheduler = SoundScheduler()
        windController.enabled = false
    }

    private fun reflectModel() {
        // Called once from start() and afterwards only from the change listener.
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
