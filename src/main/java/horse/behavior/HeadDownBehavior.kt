/*
 * Lowers or raises the horse's head by playing the head_down track forward when side is 4 and
 * backward otherwise. doStart finishes at once if headDown already matches the side, and stops a
 * walking horse first through a StopBehavior subscript. On a normal finish it stores the new head
 * state and calls controlPoint, while a cancelled run leaves headDown unchanged.
 */
package horse.behavior

import horse.Horse
import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.script.ScriptQueue

class HeadDownBehavior(horse: Horse): HorseBehavior(horse) {

	@JvmField
	var side = 3
	private var track: TrackScript? = null
	private val playListener = rs.lib.mp.script.Script.Listener {
		playHeadDown()
	}
	private val endListener = rs.lib.mp.script.Script.Listener {
		// Ignores a track finish that arrives once this behavior is no longer running.
		if (!isRunning) {
			return@Listener
		}
		finish()
	}

		override fun doStart() {
			val horse = this.horse
			if (horse.headDown == (side == 4)) {
				finish()
				return
			}
			val s = ScriptQueue()
			if (horse.walkState != 0) {
				s.add(StopBehavior(horse))
			}
			if (s.size() != 0) {
				runSubScript(s, playListener)
			} else {
				playHeadDown()
			}
		}

	override fun doPlay(value: Boolean) {
		track?.setPlay(value)
	}

	private fun playHeadDown() {
		val horse = this.horse
		check(!horse.isDisposed) { "disposed, horse.script=" + horse.script }
		val player = horse.getTrackStack().selectTrackByName("head_down")
		player.forward = side == 4
		val trackScript = TrackScript(player)
		trackScript.setPlay(isPlay())
		trackScript.onFinishCallback = endListener
		trackScript.start()
		track = trackScript
	}

	override fun doFinish() {
		track?.cancel()
		if (isCancelled) return
		val horse = this.horse
		horse.headDown = side == 4
		horse.controlPoint()
	}

}
