/*
 * Moves small car lights along the ramp clip. doAttach inserts a container just above the ramp in
 * its parent, copying its position and scale. A DelayTimer then shifts every light on each tick
 * while the part plays. Each full, stage or light change re-tints the ramp and container, then
 * rebuilds all lights with new random positions, speeds and colours; night adds a police light.
 * doDetach stops the timer, removes the lights and container, and unhooks the tick listener.
 */
package app.downtown

import app.core2.Config
import app.time.DelayTimer
import random.RandomUtils
import java.util.ArrayList
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import landscape.LandscapeContextDelta

class RampCarLightsLandscape : LandscapePart("ramp_mc") {
	private lateinit var carLightsSprite: DisplayObjectContainer

	/**
	 * Holds exactly the lights currently inside carLightsSprite, and each one must keep its parent
	 * until it is removed.
	 */
	private lateinit var carLights: ArrayList<SizedSprite>

	/**
	 * The tick period is scaled by Config.scaleFactor, and each step multiplies speed by the same
	 * factor, so travel per unit time is kept roughly the same.
	 */
	private val ticker = DelayTimer((40f * Config.scaleFactor).toLong())

	init {
		parallaxDistance = 1500f
	}

	// moves every car light by its speed and wraps it around the ramp ends
	private val tickListener = object : EventListener<Event> {
		override fun onEvent(e: Event) {
			val size = carLights.size
			for (i in 0..<size) {
				var carLight = carLights[i]

				carLight.x = carLight.x + carLight.amount * Config.scaleFactor

				// Positions wrap between 10 and 510 times vectorScale. With both scales at 1, a
				// light at 509.8 with amount 0.5 reaches 510.3 and jumps back to 10.
				if (carLight.x > 510f * vectorScale) {
					carLight.x = 10f * vectorScale
				} else if (carLight.x < 10f * vectorScale) {
					carLight.x = 510f * vectorScale
				}
			}
		}
	}

	private fun removeCarLights() {
		var carLight: DisplayObject
		val size = this.carLights.size
		for (i in 0..<size) {
			carLight = this.carLights[i]
			carLight.requireParent().removeChild(carLight)
		}
		this.carLights = ArrayList()
	}

	private fun createCarLights(isNight: Boolean) {
		removeCarLights()
		// Twenty lights are always made, plus the police light at night, giving 21.
		for (i in 0..19) {
			val carLight = addCarLight("light_" + (i + 1) + "_mc", isNight)
			carLight.x = RandomUtils.funnyRandom(10f, 510f) * vectorScale
			carLight.y = 0f
		}
		if (isNight) {
			val carLight2 = addCarLight("police_mc", isNight)
			carLight2.x = RandomUtils.funnyRandom(10f, 510f) * vectorScale
			carLight2.y = 0f
		}
	}

	private fun addCarLight(lightAssetId: String?, isNight: Boolean): SizedSprite {
		val lightWidth = 2f
		val lightHeight = 2f
		val carLight = SizedSprite(vectorScale * lightWidth, vectorScale * lightHeight)
		carLightsSprite.addChild(carLight)

		// The marked flag sets both direction and night colour: marked lights move right and show
		// white, unmarked ones move left and show red.
		carLight.isMarked = Math.random() < 0.5
		val speedf = (0.2f + Math.random() * 0.4f).toFloat()
		// There is a 10% chance of speed 1; otherwise speed is between 0.2 and 0.6, scaled by
		// vectorScale.
		val speed = vectorScale * (if (Math.random() < 0.1f) 1f else speedf)
		carLight.amount = if (!carLight.isMarked) -speed else speed

		this.carLights.add(carLight)
		carLight.color = (if(isNight) {
			if(carLight.isMarked) 0xffffff else 0xff0000
		} else {
			// By day the colour is picked at random from the table, so repeated entries are picked
			// more often: 0xaa2610 is 3 of 11.
			ColorUtil.applyBrightness2(RandomUtils.randomElement(carLightColors), 0.2f)
		})

		return carLight
	}

	private fun updateLight() {
		setDistanceColorTransform(dob, 1500f)

		// The ramp gets the distance tint at 1500, while the lights container gets the light tint
		// at 500.
		carLightsSprite.requestColorTransform().let {
			context.updateColorTransform(it, 500f, "light")
		}
		carLightsSprite.applyColorTransform()

		val isNight = context.isNight
		removeCarLights()
		createCarLights(isNight)
	}

	override fun doAttach() {
		val sourceObject = checkNotNull(dob)
		val dstParent = sourceObject.requireParent()
		carLightsSprite = DisplayObjectContainer().apply {
			name = "carLights_" + sourceObject.name
			// The index is the ramp's index plus one, so the lights draw directly above the ramp.
			dstParent.addChildAt(this, dstParent.children.indexOf(sourceObject) + 1)
			x = sourceObject.x
			y = sourceObject.y
			scaleX = sourceObject.scaleX
			scaleY = sourceObject.scaleY
		}

		// The list must exist before update, because removeCarLights reads it.
		carLights = ArrayList()
		update()
		this.ticker.changeEvent.add(this.tickListener)
		// The timer only starts running if the part is already playing.
		updatePlayState()
	}

	override fun doDetach() {
		this.ticker.stop()
		removeCarLights()
		val parent = carLightsSprite.requireParent()
		parent.removeChild(carLightsSprite)
		this.ticker.changeEvent.remove(this.tickListener)
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		// A stage change rebuilds the lights just like a full update.
		if (delta.fullUpdate || delta.stageChanged) {
			update()
		} else if (delta.lightChanged) {
			updateLight()
		}
	}

	private fun updatePlayState() {
		this.ticker.setRunning(isPlay)
	}

	private fun update() {
		updateLight()
	}

	override fun doPlay(play: Boolean) {
		updatePlayState()
	}

	companion object {
		private val carLightColors =
			intArrayOf(0x10670e, 0x2b268b, 0x2b268b, 0, 0, 0x8762a3, 0xaa2610, 0xaa2610, 0xaa2610, 0xcb390c, 0x8d5e0d)
	}
}
