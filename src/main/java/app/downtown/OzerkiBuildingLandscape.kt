/*
 * Draws a grid of lit windows over the Ozerki building and keeps its tint in step with the scene.
 * doAttach creates a BuildingLights, fills its window sheet from four fixed blocks, completes the
 * sheet, then pushes moment, location info and colour transforms. Later context changes re-run
 * either the full update or only the light tint, and play state is passed to the lights. doDetach
 * removes and disposes the lights, so it needs doAttach to have run first.
 */
package app.downtown

import kotlin.math.ceil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import yo.lib.gl.effects.building.lights.BlFactory
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.gl.effects.building.lights.BuildingWindowSheet
import yo.lib.mp.gl.landscape.core.LandscapePart
import landscape.LandscapeContextDelta

class OzerkiBuildingLandscape : LandscapePart("ozerki_mc") {
	private lateinit var lights: BuildingLights
	private lateinit var sheet: BuildingWindowSheet

	init {
		parallaxDistance = 1000f
	}

	/**
	 * Each room is two windows sharing one random colour. Each window is ceil(xSpace) wide, with a
	 * windowWidth gap after it. With vectorScale 1 a row starts windows at x 308.9, 314.4, 319.9
	 * and 325.4, and rows are 4.9 apart. 12 rows of 2 rooms give 24 rooms and 48 windows.
	 */
	private fun addBlockOneWindows() {
		var y = 90f * vectorScale
		val xSpace = 4.5f * vectorScale
		val ySpace = 2.5f * vectorScale
		val windowWidth = 1f * vectorScale
		val dy = 2.4f * vectorScale
		for (i in 0..11) {
			var t0 = 308.9f * vectorScale
			for (j in 0..1) {
				val color = BlFactory.randomiseDistantWindowColor()
				// The room count rises once per room, not once per window.
				sheet.currentRoomCount++
				var x = t0
				sheet.addWindow(color, x, y, ceil(xSpace).toFloat(), ceil(ySpace).toFloat())
				x = t0 + xSpace + windowWidth
				sheet.addWindow(color, x, y, ceil(xSpace).toFloat(), ceil(ySpace).toFloat())
				t0 += (xSpace + windowWidth) * 2
			}
			y += ySpace + dy
		}
	}

	/**
	 * Same layout as block one: 8 rows of 3 rooms give 24 rooms and 48 windows, with rows 4.8
	 * apart at vectorScale 1.
	 */
	private fun addBlockTwoWindows() {
		var y = 90.5f * vectorScale
		val xSpace = 4.5f * vectorScale
		val ySpace = 2.7f * vectorScale
		val windowWidth = 1f * vectorScale
		val dy = 2.1f * vectorScale
		for (i in 0..7) {
			var t0 = 453.95f * vectorScale
			for (j in 0..2) {
				val color = BlFactory.randomiseDistantWindowColor()
				sheet.currentRoomCount++
				var x = t0
				sheet.addWindow(color, x, y, ceil(xSpace).toFloat(), ceil(ySpace).toFloat())
				x = t0 + xSpace + windowWidth
				sheet.addWindow(color, x, y, ceil(xSpace).toFloat(), ceil(ySpace).toFloat())
				t0 += (xSpace + windowWidth) * 2
			}
			y += ySpace + dy
		}
	}

	private fun addBlockThreeWindows() {
		var y = 36.6f * vectorScale
		val xSpace = 4.5f * vectorScale
		val ySpace = 2.7f * vectorScale
		val windowWidth = 1f * vectorScale
		val dy = 2.1f * vectorScale
		for (i in 0..18) {
			var t0 = 496f * vectorScale
			for (j in 0..2) {
				val color = BlFactory.randomiseDistantWindowColor()
				sheet.currentRoomCount++
				var x = t0
				sheet.addWindow(color, x, y, ceil(xSpace).toFloat(), ceil(ySpace).toFloat())
				// The last room of each row gets a single window, so a row has 5 windows; 19 rows
				// give 57 rooms and 95 windows.
				if (j != 2) {
					x = t0 + xSpace + windowWidth
					sheet.addWindow(color, x, y, ceil(xSpace).toFloat(), ceil(ySpace).toFloat())
				}
				t0 += (xSpace + windowWidth) * 2
			}
			y += ySpace + dy
		}
	}

	private fun addBlockFourWindows() {
		var y = 116.6f * vectorScale
		val xSpace = 4.5f * vectorScale
		val ySpace = 2.7f * vectorScale
		val windowWidth = 1f * vectorScale
		val dy = 2.1f * vectorScale
		for (i in 0..9) {
			var t0 = 767.3f * vectorScale
			for (j in 0..5) {
				val color = BlFactory.randomiseDistantWindowColor()
				sheet.currentRoomCount++
				var x = t0
				sheet.addWindow(color, x, y, ceil(xSpace).toFloat(), ceil(ySpace).toFloat())
				// The sixth room of each row gets one window, so a row has 11 windows; 10 rows
				// give 60 rooms and 110 windows.
				if (j != 5) {
					x = t0 + xSpace + windowWidth
					sheet.addWindow(color, x, y, ceil(xSpace).toFloat(), ceil(ySpace).toFloat())
				}
				t0 += (xSpace + windowWidth) * 2
			}
			y += ySpace + dy
		}
	}

	private fun update() {
		this.lights.moment = this.context.moment
		val loc = this.context.location
		val info = loc.info
		this.lights.setLocationInfo(info)
		updateLight()
	}

	private fun updateLight() {
		// Without a body_mc clip, the distance tint falls back to the whole container.
		var landscapeContainer: DisplayObject = container
		var clip = container.getChildByNameOrNull("body_mc")
		if (clip != null) {
			landscapeContainer = clip
			// the snow clip is looked up on the landscape container, not on the body
			clip = container.getChildByNameOrNull("snow_mc")
			if (clip != null) {
				setDistanceColorTransform(clip, 1000f, "snow")
			}
		}
		// The distance tint is applied after the snow tint; the light colour transform is then
		// computed into a fresh matrix and passed to the lights.
		setDistanceColorTransform(landscapeContainer, 1000f)
		// The light transform starts from identity on each call, so it does not stack on earlier
		// results.
		val f = rs.lib.mp.color.ColorMatrixUtil.identityMatrix()
		context.updateColorTransform(f, 1000f, "light")
		this.lights.updateAirColorTransform(f)
	}

	override fun doAttach() {
		val buildingLights = BuildingLights(302)
		this.lights = buildingLights
		// The sheet belongs to the lights, so the windows added below become part of the lights
		// object.
		this.sheet = buildingLights.windowSheet
		this.lights.name = "Ozerki"
		container.addChild(this.lights)
		addBlockOneWindows()
		addBlockTwoWindows()
		addBlockThreeWindows()
		addBlockFourWindows()
		// The sheet is completed only after all four blocks have added their windows, and before
		// update runs.
		this.sheet.complete()
		this.sheet.name = this.lights.name
		update()
	}

	override fun doDetach() {
		container.removeChild(this.lights)
		this.lights.dispose()
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		// A full update already ends in updateLight, so it returns here to avoid tinting twice.
		if (delta.fullUpdate) {
			update()
			return
		}
		if (delta.lightChanged) {
			updateLight()
		}
	}

	override fun doPlay(play: Boolean) {
		this.lights.play = play
	}
}
