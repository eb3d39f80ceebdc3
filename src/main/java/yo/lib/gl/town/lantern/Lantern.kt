/*
 * Lantern part that, on attach, wraps its named "leftLamp" and "rightLamp" children in LanternLamp
 * objects and keeps their colors and swing current. Light, weather or full context changes
 * recompute two color transforms and push them to the body and both lamps. Wind changes relayed by
 * the parent Lanterns reapply a force to each lamp's stick.
 */
package yo.lib.gl.town.lantern

import landscape.LandscapeContextDelta
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.landscape.pelsaLix.Egg

class Lantern(distance: Float, path: String) : LandscapePart(path) {

	private lateinit var leftLamp: LanternLamp
	private lateinit var rightLamp: LanternLamp
	@JvmField
	var egg: Egg? = null
	private lateinit var body: TextureSprite

	private val ct = ColorMatrixUtil.createIdentity()
	private val airCt = ColorMatrixUtil.createIdentity()

	init {
		this.distance = distance
	}

	val host: Lanterns
		get() {
			// Throws if this lantern is attached under anything other than a Lanterns part.
			return parent as Lanterns
		}

	override fun doAttach() {
		val container = container
		container.isInteractive = false
		// The lamps get ground spots offset by -size and +size, which is 30 * vectorScale on each
		// side of the body's center.
		val size = 15f * 2f * vectorScale
		val leftLampMc = container.getChildByName("leftLamp") as DisplayObjectContainer
		val rightLampMc = container.getChildByName("rightLamp") as DisplayObjectContainer
		leftLamp = LanternLamp(this, leftLampMc, -size)
		rightLamp = LanternLamp(this, rightLampMc, size)
		val body = container.getChildByName("body") as TextureSprite
		this.body = body
		body.isInteractive = false
		// Only the right lamp receives the egg, so at most one egg sprite appears per lantern.
		rightLamp.egg = egg
		updateSticksForce()
		update()
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		if (delta.all || delta.light || delta.weather) {
			update()
		}
	}

	fun onWindSpeedChange() {
		updateSticksForce()
	}

	override fun doDetach() {
		leftLamp.dispose()
		rightLamp.dispose()
	}

	private fun update() {
		val body = container.getChildByNameOrNull("body") as DisplayObject
		context.computeColorTransform(ct, 225f)
		context.computeColorTransform(airCt, 225f, "light")

		body.setColorTransform(ct)
		leftLamp.update(ct, airCt)
		rightLamp.update(ct, airCt)
	}

	private fun updateSticksForce() {
		// The wind force is negated, and the same value goes to both sticks.
		val force = -host.lanternWindForce
		leftLamp.stick.applyForce(force)
		rightLamp.stick.applyForce(force)
	}
}
