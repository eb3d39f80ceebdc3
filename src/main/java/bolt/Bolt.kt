/*
 * Runs a timed bolt through phases driven by one DelayTimer. start() arms the timer, and each time
 * it fires the state moves from 0 to 2 to 3 to 4: first startCallback is called, then
 * stopCallback, then the sound plays if one is set, and then finishCallback is called. The waits
 * are delay, then startTime, then endTime; with no soundName, the endTime wait and the sound are
 * skipped. Both refresh() and the last phase end in invokeCallbacks, which detaches the listener
 * and sets state 4.
 */
package bolt

import app.time.DelayTimer
import app.sound.SoundHandle
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class Bolt(
	val strength: Float,
	delay: Long,
	private val startTime: Long,
	private val endTime: Long
) {
	var startCallback: BoltCallback? = null
	var finishCallback: BoltCallback? = null
	var stopCallback: BoltCallback? = null
	var soundPlayer: SoundHandle? = null
	var soundName: String? = null
	var volume: Float = 0f
	var pitch: Float = 0f
	/**
	 * Phase: 0 is waiting out the delay, 2 is playing, 3 is waiting before the sound, and 4 is
	 * finished; no code sets 1.
	 */
	private var state = 0
	val isPlaying: Boolean
		get() {
			return this.state == 2
		}
	@JvmField
	var ratio = 0f
	/**
	 * Ends the bolt at once and fires its callbacks
	 */
	fun refresh() {
		// After the bolt has finished, further calls do nothing, so finishCallback is not fired a
		// second time.
		if (this.state == 4) return
		invokeCallbacks()
	}

	fun start() {
		// Resetting to 0 lets a finished bolt be run again from the first wait.
		this.state = 0
		this.tween.changeEvent.add(eventListener)
		this.tween.start()
	}

	private val tween = DelayTimer(delay, 1)

	// Moves the bolt to its next phase each time the timer fires
	private val eventListener = object: EventListener<Event> {
		override fun onEvent(event: Event) {
			val s = soundName
			when (this@Bolt.state) {
				0 -> {
					this@Bolt.state = 2
					startCallback?.invoke(this@Bolt)
					// The same timer is reused: cancel and then start restart it with the new
					// delay.
					tween.setDelay(startTime)
					tween.cancel()
					tween.start()
				}
				2 -> {
					this@Bolt.state = 3
					this@Bolt.stopCallback?.invoke(this@Bolt)
					if (s == null) {
						this@Bolt.invokeCallbacks()
						return
					} else {
						this@Bolt.tween.setDelay(this@Bolt.endTime)
						this@Bolt.tween.cancel()
						this@Bolt.tween.start()
						return
					}
				}
				3 -> {
					this@Bolt.state = 4
					if (this@Bolt.soundPlayer != null) {
						val p = this@Bolt.soundPlayer as SoundHandle
						if (s == null) {
							throw IllegalStateException("Required value was null.")
						} else {
							p.play(s, this@Bolt.volume, this@Bolt.pitch, 0)
						}
					}
					this@Bolt.invokeCallbacks()
				}
			}
		}
	}

	private fun invokeCallbacks() {
		this.tween.stop()
		this.tween.changeEvent.remove(eventListener)
		// A bolt cut short while playing still gets its stopCallback, so every startCallback is
		// matched by a stopCallback.
		if (this.state == 2) {
			this.stopCallback?.invoke(this)
		}
		this.state = 4
		this.finishCallback?.invoke(this)
	}

	companion object {
		private var idCounter = 1L
	}

	/**
	 * Taken from a counter shared by all bolts and bumped on each construction, so the first bolt
	 * is "1" and the next is "2".
	 */
	val instanceName: String = "" + idCounter++

	abstract class BoltCallback {
		abstract fun invoke(bolt: Bolt)
	}

}
