/*
 * Shows one ocean animal sprite inside a clipped container and sizes it from its AnimalInfo
 * length. It runs a jump script that moves the sprite along a parabola, drives three splash
 * particle systems and a water touch point, and plays a splash sound. The constructor picks a
 * random direction, depth and jump height. doAdded creates the splashes and registers the
 * reflection, so it must run before startJump. Lighting follows landscape context changes while
 * the actor is on stage.
 */
package app.ocean

import app.render.Vector2
import app.core2.nowMillis
import app.util2.Interpolation
import random.RandomUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.getStage
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureSprite
import random.RandomSource
import water.WaterLayer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import landscape.LandscapeContextDelta
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.sign
import rs.lib.mp.gl.actor.setWorldX
import rs.lib.mp.gl.actor.getWorldX
import rs.lib.mp.gl.actor.getDirectionSign

class AnimalActor(
	val oceanLife: OceanLifePart,
	name: String,
	val info: AnimalInfo
): LandscapeActor(oceanLife.view, DisplayObjectContainer()) {
	private val clipContainer = DisplayObjectContainer()
	private val sprite: TextureSprite
	private lateinit var firstSplash: SplashParticles
	private lateinit var secondSplash: SplashParticles
	private lateinit var thirdSplash: SplashParticles
	protected var baseScale = 0f
		private set
	lateinit var reflection: LandscapeReflection.ReflectionItem
	var zOffset: Float = 1f

	init {
		setZOrderUpdateEnabled(true)
		worldY = 0f
		// Each of direction 1 and direction 2 is picked with even odds.
		direction = if (RandomSource.instance.nextFloat() < 0.5f) 1 else 2
		worldZ = RandomUtils.fromRange(info.zRange)
		zOffset = RandomUtils.fromRange(info.jumpHeightRange)
		// Throws if the sprite tree has no entry for this name.
		sprite = (oceanLife.spriteTree.createByName(name) ?: throw IllegalStateException("Required value was null.")) as TextureSprite
		clipContainer.addChild(sprite)
		(content as DisplayObjectContainer).addChild(clipContainer)
		val clipScale = 8f
		// The clip spans x from -8w to 8w and y from -8h to 0, so any part of the sprite with
		// positive y is hidden.
		clipContainer.setClipRect(Rectangle(-sprite.width * clipScale, -sprite.height * clipScale, sprite.width * 2 * clipScale, sprite.height * clipScale))
		val size = Point3()
		DisplayUtil.measureBounds(this.content, size)
		val areaWidth = 10f
		// Example: a measured width of 50 and a length of 4 give 10 / 50 * 4 * 1.5 = 1.2.
		scale = areaWidth / size.x * info.length * 1.5000001f
	}

	override fun doAdded() {
		super.doAdded()
		updateLight()
		val context = this.context
		context.onChange.add(this::onLandscapeContextChange)
		reflection = LandscapeReflection.ReflectionItem(clipContainer)
		reflection.alpha = 0.4f
		environment.addReflection(reflection)
		firstSplash = SplashParticles(this)
		secondSplash = SplashParticles(this)
		thirdSplash = SplashParticles(this)
		addChild(firstSplash)
		addChild(secondSplash)
		addChild(thirdSplash)
		firstSplash.setSizeScale(0.7f)
		secondSplash.setSizeScale(1f)
		thirdSplash.setSizeScale(0.7f)
		thirdSplash.particles.brightness = 1.5f
		thirdSplash.setRateScale(1.9f)
		firstSplash.particles.setAngles(45f * sign(info.jumpWidth), 30f)
		secondSplash.particles.setAngles(0f, 70f)
		thirdSplash.particles.setAngles(0f, 20f)
		secondSplash.particles.alpha = 0.75f
		// This gives the first and third splashes an alpha of 0.375 against 0.75 for the second.
		firstSplash.particles.alpha = secondSplash.particles.alpha * 0.5f
		thirdSplash.particles.alpha = secondSplash.particles.alpha * 0.5f
		// Dividing by scale turns the sprite width into content units before splashDistance is
		// applied.
		val x = sprite.width / this.scale * info.splashDistance
		secondSplash.x = x
		thirdSplash.x = secondSplash.x
		firstSplash.start()
	}

	override fun doStageRemoved() {
		val context = this.context
		context.onChange.remove(this::onLandscapeContextChange)
		super.doStageRemoved()
		environment.removeReflection(this.reflection)
	}

	private val environment get() = (oceanLife.landscape as OceanLandscape).reflection

	override fun doTap(e: DisplayEvent) {
		// intercept touch, do nothing
	}

	fun startJump() {
		val script = AnimalJumpTween(this)
		runScript(script)
	}

	private fun onLandscapeContextChange(e: DeltaEvent?) {
		// Throws on a null event; only full or light changes redo the colour transform.
		val delta = (e ?: throw IllegalStateException("Required value was null.")).data as LandscapeContextDelta
		if (delta.all || delta.light) updateLight()
	}

	private fun updateLight() {
		val colorTransform = content.requestColorTransform()
		val z = this.worldZ
		this.context.updateColorTransform(colorTransform, z)
		content.applyColorTransform()
	}

	fun setPosition(x: Float, y: Float, z: Float) {
		// The random spread grows with z: z = 0 places the actor exactly at x and at depth y.
		val rangeX = landscapeView.landscape.getWidth() * z
		val rangeZ = (info.zRange.y - info.zRange.x) * z * .5f
		this.worldZ = y + RandomUtils.between(-rangeZ, rangeZ)
		this.setScreenX(x + RandomUtils.between(-rangeX, rangeX) * 0.5f)
		autoSizeAndHitArea()
	}

	fun alignToStage() {
		// Picks a random screen point across the landscape width and converts it into the ocean
		// container's local x.
		val point = Point3(landscapeView.landscape.getWidth() * RandomSource.instance.nextFloat(), 0f)
		this.setScreenX(oceanLife.container.globalToLocal(point, point).x)
	}

	class AnimalJumpTween(
		private val animal: AnimalActor
	): Actor2dScript(animal) {
		private var startTime: Long = 0
		private var rotation: Float = 0f
		private var handle: Int = -1
		private val jumpContext: WaterLayer = animal.oceanLife.water
		private val emitter = jumpContext.touchSimulation
		private var speedFactor: Float = 1f

		private val smallSplashSound = "splash2.ogg"
		private val bigSplashSound = "splash1.ogg"
		private var splashPlayed = false
		private var elapsed: Float = 0f

		/**
		 * Frees the water touch point that doStart created.
		 */
		override fun doFinish() {
			super.doFinish()
			emitter.removePoint(this.handle)
		}

		override fun doStart() {
			animal.sprite.rotation = this.rotation
			animal.sprite.y = animal.sprite.height * 2
			startTime = nowMillis()
			handle = emitter.createPoint()
			// speedFactor stretches the arc: it is used in the divisor of doTick's progress.
			speedFactor = 2 * Interpolation.curveValue(abs(animal.info.jumpWidth), animal.info.jumpWidth, animal.zOffset)
		}

		override fun doTick(delta: Long) {
			// Milliseconds are summed into seconds, which also drive the splash particle clocks.
			elapsed += delta * 0.001f
			animal.firstSplash.setCurrentTime(elapsed)
			animal.secondSplash.setCurrentTime(elapsed)
			animal.thirdSplash.setCurrentTime(elapsed)
			if (isPlaySimulation()) {
				val stage = animal.getStage() ?: throw IllegalStateException("Required value was null.")
				val renderer = stage.renderer
				animal.firstSplash.render(renderer, renderer.projectionMatrix)
				animal.secondSplash.render(renderer, renderer.projectionMatrix)
				animal.thirdSplash.render(renderer, renderer.projectionMatrix)
			}
			val dt = elapsed
			// _t is 0 at start and reaches 1 when the sprite re-enters the water, after duration *
			// speedFactor * 0.25 seconds.
			val _t = dt / (animal.info.duration * speedFactor * .25f)
			var k = 1f/(animal.info.jumpWidth * animal.info.jumpWidth)
			// t runs from -1 to 1, so t² - 1 is 0 at both ends and -1 at the apex. At _t = 0.5 the
			// sprite is at y = -height * zOffset.
			val t = _t * 2f - 1f
			val x = t * t - 1f
			val slope = k * 2f * t * animal.zOffset
			val y = x * animal.sprite.height * animal.zOffset
			animal.sprite.y = y
			animal.sprite.y += animal.sprite.height * animal.info.yBias
			animal.sprite.x = animal.sprite.width * _t * animal.info.jumpWidth
			// The rotation follows the arc's slope, damped by angularDamping and offset by
			// baseScale.
			animal.sprite.rotation = (atan(slope * animal.info.angularDamping).toFloat() + animal.baseScale)
			// place emitter at splash point
			val x1 = this.actor.getWorldX()
			// Shifts the actor by the sprite offset only to read its screen position. The position
			// is normalised to 0..1 of the landscape for the water touch point, then restored.
			this.actor.setWorldX(x1 + animal.sprite.x * this.actor.getDirectionSign())
			val point = Point3(this.actor.getScreenX(), this.actor.getScreenY())
			point.x /= jumpContext.landscapeView.landscape.getWidth().toFloat()
			point.y /= jumpContext.landscapeView.landscape.getHeight().toFloat()
			emitter.updatePoint(jumpContext, point, this.handle)
			this.actor.setWorldX(x1)

			// The splash fires once after 65% of the arc. If the water is not liquid it is checked
			// again on every tick.
			if (!splashPlayed && _t > 0.65f) {
				if (jumpContext.waterKind == WaterLayer.WaterKind.LIQUID) {
					animal.secondSplash.start()
					splashPlayed = true
					val rc = animal.landscapeView.context.soundManager ?: throw IllegalStateException("Required value was null.")
					val big = animal.info.length > 10f
					// Pan maps screen x from 0..width to -1..1. Volume falls as worldZ rises, and
					// animals longer than 10 use the louder factor.
					rc.play((if (big) bigSplashSound else smallSplashSound), 0.25f * Interpolation.square(1f - animal.worldZ/500f) * 2f * (if (big) 0.7f else 0.4f), this.actor.getScreenX()/animal.landscapeView.landscape.getWidth()*2 - 1)
				}
			}
			// After 95% of the arc, the third splash starts on every tick in which it is inactive.
			if (!animal.thirdSplash.isActive() && _t > 0.95f) {
				animal.thirdSplash.start()
			}
			// The script ends at 2.5 times the arc time, which lets the splashes play out.
			// finish() triggers doFinish, then the actor exits.
			if (_t > 2.5f) {
				finish()
				this.actor.exited()
			}
		}
	}

	companion object {
		/**
		 * zRange and jumpHeightRange are ranges for random picks; length sets scale and sound
		 * size; jumpWidth sets the horizontal travel and the splash angle sign.
		 */
		data class AnimalInfo(
			val delay: Float,
			val zRange: Vector2,
			val length: Int,
			val duration: Float,
			val angularDamping: Float,
			val jumpWidth: Float,
			val jumpHeightRange: Vector2,
			val yBias: Float,
			val splashDistance: Float
		)
	}
}
