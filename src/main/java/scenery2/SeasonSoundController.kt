/*
 * Keeps a sound context and its mixer in step with the landscape context. start subscribes to the
 * context's delta signal and refreshes once; after that, initial, reset or astro moment changes
 * refresh the sound context and then the mixer. Pausing is separate from refreshing, and dispose
 * unsubscribes before disposing the sound context.
 */
package scenery2

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import yo.lib.mp.gl.sound.CricketsSound
import yo.lib.mp.gl.sound.SoundContext

class SeasonSoundController(private val landscapeContext: LandscapeContext) {

    private var sound: SoundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
    private val soundMixer = CricketsSound(sound)

    private val listener = EventListener<DeltaEvent> {
        val delta = it.data as LandscapeContextDelta
        // Initial and reset deltas refresh without reading momentDelta, which may be null.
        if (delta.isInitial || delta.isReset) {
            refresh()
            return@EventListener
        }
        if (delta.momentDelta?.astro == true) {
            refresh()
        }
    }

    private fun refresh() {
        sound.refresh()
        soundMixer.update()
    }

    fun dispose() {
        landscapeContext.deltaSignal.removeListener(listener)
        sound.dispose()
    }

    fun start() {
        landscapeContext.deltaSignal.addListener(listener)
        refresh()
    }

    fun setPlaying(value: Boolean) {
        sound.setPaused(!value)
    }
}
