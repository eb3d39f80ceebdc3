/*
 * Drives the pond's ambient audio from landscape context changes. The constructor builds a
 * SoundContext with its own scheduler, plus wind, bird, pond, crickets and brook-loop sounds.
 * start subscribes to onChange and runs a first update, while dispose unsubscribes and releases
 * the brook loop, wind sound and context. Each update refreshes the context, sets the brook loop
 * from the temperature, then updates the other sounds.
 */
package pond

import app.sound.PlayableClip
import app.sound.SoundHandle
import kotlin.math.max
import kotlin.math.min
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import app.time.SoundScheduler
import wind.WindModel
import yo.lib.mp.gl.sound.BirdSound
import yo.lib.mp.gl.sound.CricketsSound
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSound
import yo.lib.sound.PondSoundController

class PondSoundManager(
	private val landscapeContext: LandscapeContext,
	windModel: WindModel
) {
	private var soundManager: SoundContext
	private var windSound: WindSound
	private val ambienceSound: BirdSound
	private val pondSounds: PondSoundController
	private val effectSounds: CricketsSound
	private val brookLoop: PlayableClip

	/**
	 * Weather, time and non-null season changes each trigger one full update; any other delta is
	 * ignored.
	 */
	private val eventListener = object: EventListener<DeltaEvent> {
		override fun onEvent(event: DeltaEvent) {
			val delta = event.data as LandscapeContextDelta
			if (delta.weatherChanged || delta.timeChanged) {
				update()
			} else if (delta.seasonChanged != null) {
				update()
			}
		}
	}

	init {
		soundManager = SoundContext(landscapeContext.soundManager, landscapeContext)
		soundManager.scheduler = SoundScheduler()
		windSound = WindSound(soundManager, windModel)
		ambienceSound = BirdSound(soundManager)
		pondSounds = PondSoundController(soundManager)
		effectSounds = CricketsSound(soundManager)
		// The brook clip is created on the landscape's own sound manager and then registered as a
		// loop in the wrapping SoundContext.
		brookLoop = SoundHandle.create(landscapeContext.soundManager, "yolib/brook_loop_1.ogg")
		soundManager.addLoop(brookLoop)
	}

	private fun update() {
		// The refresh comes first so that the temperature read below reflects the latest context.
		soundManager.refresh()

		var t: Float
		windSound.resetVolume()
		t = soundManager.temperature
		// At -2 and below the brook loop is muted
		val brookVolume = if (t.isNaN() || t > -2) {
			// A NaN temperature counts as warm, so the brook still plays.
			1f
		} else Float.NaN
		val hasBrook = !brookVolume.isNaN()
		if (hasBrook) {
			// When the brook plays, brookVolume is 1, so v = 1 * 0.2 * 2 = 0.4, clamped to 0..1.
			// At t = -5, brookVolume is NaN, so the volume is left unchanged and the loop is
			// paused.
			val v = min(1f, max(0f, brookVolume * 0.2f * 2f))
			brookLoop.setRate(1f)
			brookLoop.setVolume(v)
		}
		brookLoop.update()
		brookLoop.setPaused(!hasBrook)

		ambienceSound.update()
		pondSounds.update()
		effectSounds.update()
	}

	fun dispose() {
		landscapeContext.onChange.removeListener(eventListener)
		brookLoop.dispose()
		windSound.dispose()
		soundManager.dispose()
	}

	fun start() {
		landscapeContext.onChange.addListener(eventListener)
		update()
	}

	/**
	 * Pauses or resumes the whole SoundContext, and with it every sound created on it.
	 */
	fun setPlaying(playing: Boolean) {
		soundManager.setPaused(!playing)
	}
}
