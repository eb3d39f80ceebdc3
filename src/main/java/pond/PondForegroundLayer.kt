/*
 * Builds the pond's nearest layer: two winter-enabled ground covers at parallax 200 and 260, plus
 * four tappable stones that take their second constructor value from a shared table.
 */
package pond

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundCover
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class PondForegroundLayer : LandscapePart() {
	init {
		var part = GroundCover("leftForeground_mc", 10f, 400f)
		part.parallaxDistance = 200f
		add(part)
		part.winter = true

		part = GroundCover("rightForeground_mc", 10f, 400f)
		part.parallaxDistance = 260f
		part.winter = true
		add(part)

		addStone(3, 200f)
		addStone(4, 200f)
		addStone(5, 260f)
		addStone(8, 260f)
	}

	/**
	 * The index is 1-based. For example, addStone(5, 260f) reads stoneScales[4], which is 30f,
	 * builds "stone5_mc" with it, and sets parallax 260.
	 */
	private fun addStone(index: Int, parallaxDistance: Float) {
		val idVector = stoneScales[index - 1]
		val part = TappableGroundPart("stone" + index + "_mc", idVector)
		part.parallaxDistance = parallaxDistance.toFloat()
		add(part)
	}

	companion object {
		private val stoneScales = floatArrayOf(10f, 30f, 20f, 20f, 30f, 30f, 30f, 10f, 30f)
	}
}
