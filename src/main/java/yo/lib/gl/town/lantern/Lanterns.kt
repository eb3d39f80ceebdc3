/*
 * Creates count Lantern parts named "lantern1" to "lanternN" and keeps their shared wind force
 * current. The force is computed on attach and again on every wind model change while attached.
 * Each Lantern child is then told to reapply it.
 */
package yo.lib.gl.town.lantern

import physics.WindForce
import rs.lib.mp.pixi.DisplayObjectContainer
import wind.WindModel
import yo.lib.mp.gl.landscape.core.LandscapePart

class Lanterns(count: Int, distance: Float, private val windModel: WindModel) : LandscapePart() {

	var lanternWindForce = 0f
		private set
	var nightLightMask: DisplayObjectContainer? = null

	init {
		this.distance = distance

		var i = 0
		while (i < count) {
			i++
			add(Lantern(distance, "lantern" + (i)))
		}
	}
	private fun computeLanternWindForce(): Float {
		var speed = windModel.getSpeed()
		// Clamps the speed to ±8 before scaling; for example 12 becomes 8 and -10 becomes -8.
		if (kotlin.math.abs(speed) > 8f) {
			speed = if (speed > 0) 8f else -8f
		}
		return WindForce.scale(speed, 3f)
	}

	fun onWindSpeedChange(event: Any?) {
		lanternWindForce = computeLanternWindForce()
		val n = children.size
		for (i in 0 until n) {
			val part = children.get(i)
			// Children that are not Lantern parts are skipped.
			if (part !is Lantern) continue
			part.onWindSpeedChange()
		}
	}

	override fun doAttach() {
		lanternWindForce = computeLanternWindForce()
		// The listener stays registered only between attach and detach.
		windModel.changeEvent.add(::onWindSpeedChange)
	}

	override fun doDetach() {
		windModel.changeEvent.remove(::onWindSpeedChange)
	}

	fun getLanternAtIndex(i: Int): Lantern {
		return children.get(i) as Lantern
	}
}
