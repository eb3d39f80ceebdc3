/*
 * Tints this part by distance and shows its "lights_mc" child only at night, re-running one update
 * on attach and on every full or light context change. Taps on the container reach a listener that
 * is attached in doAttach and detached in doDetach.
 */
package app.downtown

import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.gl.landscape.core.LandscapePart
import landscape.LandscapeContextDelta

/**
 * Generic part whose "lights_mc" child shows only at night, and which passes taps on to the
 * runway stage.
 */
class LightedLandscape(path: String) : LandscapePart(path) {
	private val clickHandler = TapListener()
	/**
	 * The handler casts the owning landscape to RunwayLandscape.
	 */
	private val clickListener = object : TapListener.TapHandler() {
		override fun handle(e: RsMotionEvent) {
			(landscape as app.landscape2.RunwayLandscape).runwayStage.handleClick()
		}
	}

	init {
		parallaxDistance = 1500f
	}

	private fun update() {
		val isNight = context.isNight
		// The lights clip uses the non-null lookup and is used unchecked, so it must exist;
		// body_mc and snow_mc are optional.
		val clip = container.getChildByName("lights_mc")
		setDistanceColorTransform(container.getChildByNameOrNull("body_mc"), 1500f)

		val snowClip = container.getChildByNameOrNull("snow_mc")
		if (snowClip != null) {
			setDistanceColorTransform(snowClip, 1500f, "snow")
		}
		clip.isVisible = isNight
		// By day the light tint is skipped and the clip stays hidden.
		if (!isNight) return

		setDistanceColorTransform(clip, 200f, "light")
	}

	override fun doAttach() {
		update()
		container.isInteractive = true
		clickHandler.attach(container, clickListener)
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		if (delta.fullUpdate || delta.lightChanged) {
			update()
		}
	}

	override fun doDetach() {
		clickHandler.detach()
	}
}
