/*
 * Drives one hanging lamp: a Stick swings its clip, and a faded ground-light mask is placed under
 * the lantern body. Each update chooses what hangs from the stick. On a notable date a heart
 * lantern replaces the lamp. At night with the lantern option on and an egg assigned, an egg
 * sprite is shown. Otherwise the lamp clip itself hangs there. update also toggles the on/off art
 * and the ground light from the context's light state, and dispose removes everything it added.
 */
package yo.lib.gl.town.lantern

import eggs.EggSprite
import physics.Stick
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import yo.lib.mp.model.landscape.pelsaLix.Egg
import kotlin.math.PI

class LanternLamp(
	private val myHost: Lantern,
	var mc: DisplayObjectContainer,
	private val myGroundSpotXShift: Float
) {

	private val tempPoint = Point3()
	private var heartMc: DisplayObject? = null
	var egg: Egg? = null
	private var eggActor: EggSprite? = null
	var groundLightMask: DisplayObject? = null

	var stick: Stick = Stick(mc)

	init {
		// The random length falls between 5.6 and 8 so that lamps do not swing in unison.
		stick.setLength((0.7f + 0.3f * Math.random()).toFloat() * 8f)
		stick.setDamping(0.98f)
		attachGroundLight()
	}

	private fun attachGroundLight() {
		val mask = checkNotNull(myHost.buildDobForKeyOrNull("LanternGroundLightMask"))
		mask.alpha = 0.3f
		mask.name = "ground_light_mask_" + mc.name
		val host = checkNotNull(mc.parent)
		val body = checkNotNull(host.getChildByNameOrNull("body"))
		DisplayUtil.measureBounds(body, tempPoint)
		// Centers the mask horizontally under the body, then shifts it by this lamp's offset. The
		// y value is the body's measured height, not its position.
		mask.x = body.x + tempPoint.x / 2f + myGroundSpotXShift
		mask.y = tempPoint.y
		// Index 0 puts the mask behind the lantern's other children.
		host.addChildAt(mask, 0)
		groundLightMask = mask
	}

	private fun detachGroundLight() {
		val mask = groundLightMask
		if (mask == null) return
		val parent = mask.parent
		if (parent == null) return
		parent.removeChild(mask)
	}

	fun dispose() {
		mc.rotation = 0f
		stick.dispose()
		detachGroundLight()
		heartMc?.let { it.parent?.removeChild(it) }
		heartMc = null
		eggActor?.parent?.let { it.parent?.removeChild(it) }
		eggActor = null
	}

	fun update(bodyTransform: FloatArray, litTransform: FloatArray) {
		val notableDate = myHost.context.day.isNotableDate(2)
		val egg = egg
		val lightIsOn = myHost.context.lanternOption.isEnabled && myHost.context.isNight() && egg != null
		var stickMc: DisplayObject = mc
		// The lamp clip is hidden whenever the heart or the egg takes its place.
		stickMc.isVisible = !notableDate && !lightIsOn
		if (notableDate) {
			if (heartMc == null) {
				heartMc = checkNotNull(myHost.buildDobForKeyOrNull("HeartLantern")).apply {
					mc.parent?.addChild(this)
				}
			}
		}
		if (heartMc != null && !notableDate) {
			if (heartMc!!.parent != null) {
				mc.parent?.removeChild(heartMc!!)
			}
			heartMc = null
		}
		if (heartMc != null) {
			heartMc!!.x = mc.x
			heartMc!!.y = mc.y
			// While the heart is shown, the stick swings the heart instead of the lamp clip.
			stickMc = heartMc!!
		}
		if (lightIsOn) {
			if (egg == null) {
				throw IllegalStateException("Required value was null.")
			}
			if (eggActor == null) {
				// The sprite is wrapped in its own container added to the lamp's parent. Later
				// positioning and removal go through that container, hence it.parent.
				eggActor = EggSprite(egg, myHost.view).apply {
					val eggContainer = DisplayObjectContainer()
					eggContainer.addChild(this)
					mc.parent?.addChild(eggContainer)
					scale = myHost.vectorScale * 0.65f
					// Rotated half a turn so that the egg hangs upside down.
					rotation = PI.toFloat()
					distance = myHost.distance
				}
			}
			eggActor!!.parent!!.apply {
				x = mc.x
				y = mc.y + 2 * myHost.vectorScale
			}
		} else {
			eggActor?.let {
				mc.parent?.removeChild(it.parent!!)
				eggActor = null
			}
		}
		stick.update(stickMc)
		val isOn = myHost.context.lightState.isOn
		val lightOn = checkNotNull(mc.getChildByNameOrNull("light_on"))
		val lightOff = checkNotNull(mc.getChildByNameOrNull("light_off"))
		val body = checkNotNull(mc.getChildByNameOrNull("body"))
		val glow = mc.getChildByNameOrNull("glow")
		lightOn.isVisible = isOn
		lightOff.isVisible = !isOn
		body.setColorTransform(bodyTransform)
		glow?.isVisible = isOn
		if (isOn) {
			lightOn.setColorTransform(litTransform)
			glow?.setColorTransform(litTransform)
		} else {
			lightOff.setColorTransform(bodyTransform)
		}
		// The ground light shows only when lights are on and no heart lantern is shown.
		val shouldBeVisible = isOn && !notableDate
		groundLightMask?.isVisible = shouldBeVisible
	}
}
