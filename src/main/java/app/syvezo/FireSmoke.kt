/*
 * Draws chimney smoke that follows a daily on/off schedule. doStart builds a LocalTimeMonitor of
 * on/off events and a SmokeSprite placed by vectorScale. doAttach adds the sprite, subscribes to
 * monitor changes and syncs its state, so doStart must come first. Context changes feed wind
 * speed, air temperature and lighting into the sprite. validateLife runs the smoke only while
 * playing and while the schedule says "on", or always in debug mode.
 */
package app.syvezo

import app.core2.Config
import smoke.SmokeSprite
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.SpriteTree
import app.texture.AssetHub
import app.time.LocalTimeEvent
import app.time.LocalTimeMonitor
import yo.lib.mp.gl.landscape.core.LandscapePart

class FireSmoke: LandscapePart("smoke") {
	private lateinit var smoke: SmokeSprite
	private lateinit var fireMonitor: LocalTimeMonitor

	/**
	 * Each schedule change re-checks whether the smoke should run.
	 */
	private val fireListener = EventListener<LocalTimeEvent> {
		validateLife()
	}
	/**
	 * In debug mode forceOn makes this true whatever the schedule says.
	 */
	private fun checkLife() = fireMonitor.getCurrentState() == "on" || forceOn

	private fun update() {
		var windSpeed = context.windSpeed()
		// A missing wind speed counts as calm, and a missing temperature as 10; debug mode forces
		// 5.
		if (windSpeed.isNaN()) {
			windSpeed = 0f
		}
		var airTemperature = context.weather().temperature.value
		if (airTemperature.isNaN()) {
			airTemperature = 10f
		}
		if (Config.debugMode) airTemperature = 5f
		smoke.temperature = airTemperature
		updateLight()
		// Only a new wind speed restarts running smoke, so an unchanged speed leaves the puffs
		// alone.
		val lifeChanged = smoke.windSpeed != windSpeed
		if (lifeChanged) smoke.windSpeed = windSpeed

		if (isPlay && checkLife() && lifeChanged) {
			smoke.reset()
			smoke.start()
		}
		validateLife()
	}

	private fun updateLight() {
		// Winter lights the smoke as snow-covered surface, any other season as ground, both for a
		// light source at 700.
		val surfaceType = if ("winter" == context.season.seasonId) "snow" else "ground"
		val matrix = smoke.requestColorTransform()
		context.fillColorTransform(matrix, 700f, surfaceType)
		smoke.applyColorTransform()
	}

	private fun validateLife() {
		val on = isPlay && checkLife()
		// The early return keeps a sprite already in the right state from being reset on every
		// event.
		if (smoke.play == on) return
		smoke.reset()
		if (on) smoke.start()
		smoke.play = on
	}

	override fun doAttach() {
		val dob = container
		dob.addChild(smoke)
		fireMonitor.changeEvent.add(fireListener)
		update()
		smoke.play = isPlay && checkLife()
	}

	override fun doDetach() {
		val dob = container
		dob.removeChild(smoke)
		fireMonitor.changeEvent.remove(fireListener)
	}

	override fun doDispose() {
		// The monitor and sprite exist only after doStart, so an unstarted part has nothing to
		// dispose.
		if (!isStarted) return
		fireMonitor.dispose()
		smoke.dispose();
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		// Weather or full updates recompute wind and temperature; a light-only change just
		// recolors.
		if (delta.fullUpdate || delta.weatherChanged) {
			update()
		} else {
			if (delta.lightChanged) {
				updateLight()
			}
		}
	}

	override fun doPlay(play: Boolean) {
		smoke.play = play && checkLife()
	}

	override fun doStart() {
		fireMonitor = LocalTimeMonitor().also {
			// The smoke is on from 7 to 10, from 14 to 16.083 and from 19 to 20 in local hours.
			it.setEvents(arrayListOf(
				LocalTimeEvent(7f, "on"),
				LocalTimeEvent(10f, "off"),
				LocalTimeEvent(14f, "on"),
				LocalTimeEvent(16.083f, "off"),
				LocalTimeEvent(19f, "on"),
				LocalTimeEvent(20f, "off")
			))
			it.setMoment(context.momentModel.moment)
		}
		val spriteTree = checkNotNull(AssetHub.instance().resources().landscapeShareTask.spriteTree)
		smoke = SmokeSprite(spriteTree.requireTextures("Puff2")).also {
			// The x offset scales with vectorScale, so 153 becomes 306 at scale 2.
			it.x = 153f * vectorScale
			it.y = 0f
			it.scaleX = vectorScale
			it.scaleY = vectorScale
		}
	}

	companion object {
		private val forceOn = Config.debugMode
	}
}
