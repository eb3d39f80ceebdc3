/*
 * Recolors this part's sprite for distance 500 and the current surface type, on attach, on full
 * updates and on light changes.
 */
package app.syvezo

import landscape.LandscapeContextDelta
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.gl.landscape.core.LandscapePart

class SpriteLight(name: String) : LandscapePart(name) {
	private fun updateLight() {
		// dob must be a Sprite, or the cast throws.
		val sprite = this.dob as Sprite
		setDistanceColorTransform(sprite, 500f, GroundType.getSurfaceType(context))
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		if (delta.fullUpdate) {
			update()
			return
		}

		if (delta.lightChanged) {
			updateLight()
		}
	}

	private fun update() {
		updateLight()
	}

	override fun doAttach() {
		update()
	}

	override fun doPlay(play: Boolean) = Unit

	companion object
}
