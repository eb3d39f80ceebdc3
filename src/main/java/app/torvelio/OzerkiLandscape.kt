/*
 * Builds a fixed set of lit windows for a distant building group at distance 1200 and keeps them
 * in step with the landscape context. doAttach creates one BuildingLights, fills its window sheet
 * through eight block builders at hard-coded positions scaled by vectorScale, completes the sheet,
 * then calls update. update copies the moment and location into the lights before recoloring,
 * while updateLight only reapplies the distance color transforms.
 */
package app.torvelio

import kotlin.math.ceil

import yo.lib.gl.effects.building.lights.BlFactory
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.gl.effects.building.lights.BuildingWindowSheet
import yo.lib.mp.gl.landscape.core.LandscapePart
import rs.lib.mp.color.ColorMatrixUtil
import landscape.LandscapeContextDelta

class OzerkiLandscape : LandscapePart("ozerki") {
	init {
		distance = 1200f
	}

	/**
	 * Set in doAttach before any block builder or update runs; reading either earlier throws.
	 */
	private lateinit var lights: BuildingLights
	private lateinit var windowSheet: BuildingWindowSheet
	/**
	 * One matrix reused by every updateLight call, refilled with the context's "light" transform
	 * before the lights get it.
	 */
	private val colorTransform = ColorMatrixUtil.newMatrix()

	/**
	 * Gaps come from where the next window starts: dx = 24 - (8.3 + 14.45) = 1.25 and dy = 56.1 -
	 * (41.1 + 6.9) = 8.1 (times vectorScale), so the second column starts at 24 and the second row
	 * at 56.1.
	 */
	private fun addWindowBlock1() {
		var x = vectorScale * 8.3f
		var y = vectorScale * 41.1f
		val ww = vectorScale * 14.45f
		val wh = vectorScale * 6.9f
		val dx = vectorScale * 24 - (x + ww)
		val dy = vectorScale * 56.1f - (y + wh)

		for (row in 0 until 3) {
			var x1 = x
			for (w in 0 until 2) {
				windowSheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				windowSheet.addWindow(color, x1, y, ceil(ww), ceil(wh))
				x1 += ww + dx
			}
			y += wh + dy
		}

		x = vectorScale * 44.7f
		y = vectorScale * 45.75f
		val ww2 = vectorScale * 14.3f
		val wh2 = vectorScale * 7.8f
		val dx2 = vectorScale * 60.25f - (x + ww2)
		val dy2 = vectorScale * 61.75f - (y + wh2)
		for (row in 0 until 3) {
			var x1 = x
			for (w in 0 until 3) {
				windowSheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				windowSheet.addWindow(color, x1, y, ceil(ww2), ceil(wh2))
				x1 += ww2 + dx2
			}
			y += wh2 + dy2
		}
	}

	private fun addWindowBlock2() {
		val x = vectorScale * 199.65f
		var y = vectorScale * 40.05f
		val ww = vectorScale * 95.95f / 10
		val wh = vectorScale * 6.95f
		val dy = vectorScale * 55.05f - (y + wh)

		for (row in 0 until 5) {
			var x1 = x
			for (w in 0 until 10) {
				windowSheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				// Width is rounded up with ceil but x advances by the unrounded ww, so adjacent
				// windows touch or overlap slightly instead of leaving gaps.
				windowSheet.addWindow(color, x1, y, ceil(ww), ceil(wh))
				x1 += ww + 0f
			}
			y += wh + dy
			// After rows 1 and 2, y gains one unscaled unit, so the last two rows sit 1 and 2
			// units lower than the even spacing dy = 55.05 - (40.05 + 6.95) = 8.05 would put them.
			if (row == 1) y += 1
			if (row == 2) y += 1
		}
	}

	private fun addWindowBlock3() {
		val x = 323 * vectorScale
		var y = vectorScale * 25.05f
		val ww = vectorScale * 67.65f / 8
		val wh = vectorScale * 6.65f
		val dy = vectorScale * 40.05f - (y + wh)

		for (row in 0 until 3) {
			var x1 = x
			for (w in 0 until 8) {
				windowSheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				windowSheet.addWindow(color, x1, y, ceil(ww), ceil(wh))
				x1 += ww + 0f
			}
			y += wh + dy
		}
	}

	private fun addWindowBlock4() {
		val x: Float = vectorScale * 506.45f
		var y: Float = vectorScale * 20.5f
		val ww = vectorScale * 9.65f / 1
		val wh = vectorScale * 6
		val dy = vectorScale * 34.5f - (y + wh)

		// Each of the 2 rows has one window at 506.45, then 3 adjacent ones from 525.65; dy = 34.5
		// - (20.5 + 6) = 8.
		for (row in 0 until 2) {
			windowSheet.currentRoomCount++
			var color = BlFactory.randomiseDistantWindowColor()
			windowSheet.addWindow(color, x, y, ceil(ww), ceil(wh))

			var x1 = vectorScale * 525.65f
			for (w in 0 until 3) {
				windowSheet.currentRoomCount++
				color = BlFactory.randomiseDistantWindowColor()
				windowSheet.addWindow(color, x1, y, ceil(ww), ceil(wh))
				x1 += ww + 0f
			}
			y += wh + dy
		}
	}

	private fun addWindowBlock5() {
		var x = vectorScale * 568.75f
		var y = vectorScale * 6f
		val ww = vectorScale * 91.5f / 12
		val wh = vectorScale * 7.65f
		val dy = vectorScale * 21 - (y + wh)

		for (row in 0 until 3) {
			var x1 = x
			for (w in 0 until 12) {
				windowSheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				windowSheet.addWindow(color, x1, y, ceil(ww), ceil(wh))
				x1 += ww + 0f
			}
			y += wh + dy
		}

	}

	private fun addWindowBlock6() {
		val x = vectorScale * 725.1f
		var y = vectorScale * 46.7f
		val ww = vectorScale * 22.3f
		val wh = vectorScale * 6.5f
		val dx = vectorScale * 756.5f - (x + ww)
		val dy = vectorScale * 61.7f - (y + wh)

		// Second column starts at 756.5, since dx = 756.5 - (725.1 + 22.3) = 9.1.
		for (row in 0 until 4) {
			var x1 = x
			for (w in 0 until 2) {
				windowSheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				windowSheet.addWindow(color, x1, y, ceil(ww), ceil(wh))
				x1 += ww + dx
			}
			y += wh + dy
		}
	}

	private fun addWindowBlock7() {
		var x = vectorScale * 1009.35f
		var y = vectorScale * 54.45f
		val ww = vectorScale * 14.2f
		val wh = vectorScale * 6.1f
		val dx = vectorScale * 1024.8f - (x + ww)
		val dy = vectorScale * 66.45f - (y + wh)

		for (row in 0 until 4) {
			var x1 = x
			for (w in 0 until 3) {
				windowSheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				windowSheet.addWindow(color, x1, y, ceil(ww), ceil(wh))
				x1 += ww + dx
			}
			y += wh + dy
		}

		x = vectorScale * 1063.95f
		y = vectorScale * 49.7f
		val ww2 = vectorScale * 12.9f
		val wh2 = vectorScale * 6
		val dx2 = vectorScale * 1078 - (x + ww2)
		val dy2 = vectorScale * 61.7f - (y + wh2)
		for (row in 0 until 2) {
			var x1 = x
			for (w in 0 until 2) {
				windowSheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				windowSheet.addWindow(color, x1, y, ceil(ww2), ceil(wh2))
				x1 += ww2 + dx2
			}
			y += wh2 + dy2
		}
	}

	private fun addWindowBlock8() {
		val x = vectorScale * 1142.9f
		var y = vectorScale * 40.3f
		val ww = vectorScale * 55.7f / 8
		val wh = vectorScale * 7.05f
		val dy = vectorScale * 54.3f - (y + wh)

		for (row in 0 until 6) {
			var x1 = x
			for (w in 0 until 8) {
				windowSheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				windowSheet.addWindow(color, x1, y, ceil(ww), ceil(wh))
				x1 += ww + 0f
			}
			y += wh + dy
		}
	}

	private fun update() {
		lights.moment = context.moment
		lights.setLocationInfo(context.location.info)
		updateLight()
	}

	private fun updateLight() {
		val container = this.container
		val body = container.getChildByNameOrNull("body")
		val snow = container.getChildByNameOrNull("snow")
		if (snow != null) {
			// Only a child named "snow", if present, gets the snow variant of the transform.
			setDistanceColorTransform(snow, 1200f, "snow")
		}
		setDistanceColorTransform(body, 1200f)
		context.fillColorTransform(colorTransform, 1200f, "light")
		lights.updateAirColorTransform(colorTransform)
	}

	override fun doAttach() {
		// The blocks add 15 + 50 + 24 + 8 + 36 + 8 + 16 + 48 = 205 windows, the number passed
		// here.
		lights = BuildingLights(205)
		// Taken from the new lights before any block builder runs, because every block writes to
		// it.
		windowSheet = lights.windowSheet
		lights.name = "ozerki_lights"
		container.addChild(lights)

		addWindowBlock1()
		addWindowBlock2()
		addWindowBlock3()
		addWindowBlock4()
		addWindowBlock5()
		addWindowBlock6()
		addWindowBlock7()
		addWindowBlock8()
		// complete runs once after all blocks; update then gives the new lights the current moment
		// and colors.
		windowSheet.complete()

		update()
	}

	override fun doDetach() {
		container.removeChild(lights)
		dob!!.dispose()
		dob = null
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		// A general change runs the full update, which already calls updateLight, so the return
		// avoids recoloring twice.
		if (delta.changed) {
			update()
			return
		}
		if (delta.lightChanged) {
			updateLight()
		}
	}

	override fun doPlay(value: Boolean) {
		lights.play = value
	}

	companion object {

	}
}
