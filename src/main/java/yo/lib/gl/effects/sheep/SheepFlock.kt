/*
 * Runs a flock in which a pivot rectangle wanders over the area and each sheep picks its targets
 * inside that rectangle. The constructor subscribes to landscape context changes and ticker ticks,
 * and dispose removes both. populate must be called once, after actorFactory and the projectors
 * are set. It places the sheep, makes one of them dark, starts the pivot moving and applies the
 * light. randomisePointInsideArea returns the shared tempPoint1, so callers read its values before
 * the next call.
 */
package yo.lib.gl.effects.sheep

import app.render.Projector
import app.util2.AngleUtils
import kotlin.math.sqrt
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.gl.landscape.core.Landscape
import landscape.LandscapeContextDelta
import rs.lib.mp.pixi.getHeight
import rs.lib.mp.pixi.getWidth
import rs.lib.mp.pixi.getX
import rs.lib.mp.pixi.getY

class SheepFlock(val landscape: Landscape, val container: DisplayObjectContainer, val area: SheepArea) {
    /**
     * Multiplies the area coordinates, the pivot size and the speeds; the outline test divides by
     * it again.
     */
    var vectorScale = 1f
    var projector: Projector? = null
    private var speed = 0f
    private var stepDx = 0f
    private var stepDy = 0f
    private var stepLength = 0f
    private var stepProgress = 0f
    lateinit var actorFactory: ActorFactory
    private val v = ColorMatrixUtil.create()

    private fun reflectLight() {
        // All sheep share one coefficient, taken from the depth of the pivot rectangle's vertical
        // centre.
        val valueY = pivotRect.getY() + pivotRect.getHeight() / 2
        val coefficient = (projector ?: throw IllegalStateException("Required value was null.")).yToZ(valueY)
        val context = landscape.context
        context.findColorTransform(v, coefficient)
        // Sun elevation is passed to mapRange with the range -5..2 onto 0..1, and the result
        // becomes each sheep's colour offset coefficient.
        val sunLight = AngleUtils.mapRange(context.getModel().astro.sunMoonState.sunPosition.elevation.toFloat(), -5f, 2f, 0f, 1f)
        val n = sheeps.size
        for (i in 0 until n) {
            sheeps[i].updateLight(v, sunLight)
        }
    }

    private fun onStepFinish() {
        speed = 0f
        stepProgress = 0f
        stepLength = 0f
        startNextStep()
    }

    private fun startNextStep() {
        val x = pivotRect.getX()
        val width = pivotRect.getWidth()
        val y = pivotRect.getY()
        val height = pivotRect.getHeight()

        val centerX = x + width / 2
        val centerY = y + height / 2
        // The target is drawn from the whole area, and the pivot's centre travels by stepDx,
        // stepDy toward it.
        val d = randomisePointInsideArea(null)
        targetPoint.x = d.x
        targetPoint.y = d.y

        speed = .001f * vectorScale
        stepDx = d.x - centerX
        stepDy = d.y - centerY
        stepLength = sqrt(stepDx * stepDx + stepDy * stepDy)
        stepProgress = 0f
    }

    fun dispose() {
        for (s in sheeps) {
            s.dispose()
        }
        sheeps.clear()
        landscape.context.onChange.remove(onLandscapeContextChange)
        landscape.context.ticker.onTick.remove(tick)
    }

    val pivotRect = Rectangle()
    /**
     * The pivot rectangle is 100 × vectorScale on each side, centred on a random area point; for
     * example, vectorScale 2 gives a 200 × 200 box.
     */
    fun populate(count: Int) {
        if (sheeps.size != 0) {
            throw Error("Sheep.populate() called for the second time")
        }
        val pivot = randomisePointInsideArea(null)
        pivotRect.setWidth(100 * vectorScale)
        pivotRect.setHeight(100 * vectorScale)
        pivotRect.setX(pivot.x - pivotRect.getWidth() / 2)
        pivotRect.setY(pivot.y - pivotRect.getHeight() / 2)
        for (i in 0 until count) {
            val sheep = createActor()
            container.addChild(sheep)
            sheeps.add(sheep)
            val r = randomisePointInsideArea(pivotRect)
            sheep.setScreenX(r.x)
            // The screen y of the point becomes a depth through the sheep's own projector.
            sheep.worldZ = (sheep.projector ?: throw IllegalStateException("Required value was null.")).yToZ(r.y)
            sheep.updateZOrder()
            sheep.start()
        }

        // One randomly chosen sheep is black
        val n = sheeps.size
        // floor(n × random) lies in 0..n-1.
        val sheepIndex = kotlin.math.floor(n * Math.random()).toInt()
        sheeps[sheepIndex].color = 0x555555

        startNextStep()
        reflectLight()
    }

    private val onLandscapeContextChange: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            val delta = (event as DeltaEvent).delta as LandscapeContextDelta
            // Only full or light changes re-tint the sheep.
            if (delta.all || delta.light) {
                reflectLight()
            }
        }
    }

    private val tick = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // delta is the distance covered this frame. Moving by fraction × stepDx, where
            // fraction is delta / stepLength, moves the pivot speed × ticks along the unit
            // direction. For example, speed .001 and ticker delta 16 give a distance of .016, and
            // with stepLength 50 the fraction is .00032.
            val delta = landscape.context.ticker.delta * speed
            val fraction = delta / stepLength
            stepProgress += delta
            // A step that overshoots ends without its last partial move.
            if (stepProgress > stepLength) {
                onStepFinish()
                return
            }
            pivotRect.setX(pivotRect.getX() + fraction * stepDx)
            pivotRect.setY(pivotRect.getY() + fraction * stepDy)
        }
    }

    /**
     * This block must stay below the two listener properties: initializers run in order, so
     * placing it earlier would register them before they are assigned.
     */
    init {
        landscape.context.onChange.add(onLandscapeContextChange)
        landscape.context.ticker.onTick.add(tick)
    }

    fun randomisePointInsideArea(rect: Rectangle?): Point3 {
        val outline = area.outline
        val bounds = outline.bounds
        // With no rect, tempRect is filled with the outline bounds scaled by vectorScale.
        val r = rect ?: tempRect.let {
            if (bounds == null) throw IllegalStateException("Required value was null.")
            it.setX(bounds.getX() * vectorScale)
            it.setY(bounds.getY() * vectorScale)
            it.setWidth(bounds.getWidth() * vectorScale)
            it.setHeight(bounds.getHeight() * vectorScale)
            it
        }

        // Up to 10 random samples are tested against the outline. tries reaches 0 only if every
        // sample misses; a hit on the last try leaves tries at 1.
        var tries = 10
        do {
            tempPoint1.x = (r.getX() + r.getWidth() * Math.random()).toFloat()
            tempPoint1.y = (r.getY() + r.getHeight() * Math.random()).toFloat()
            val isMatch = outline.contains(tempPoint1.x / vectorScale, tempPoint1.y / vectorScale)
            if (isMatch) break
            tries--
        } while (tries > 0)

        // No point inside the outline was found, fall back to the rectangle centre
        if (tries == 0) {
            tempPoint1.x = r.getX() + r.getWidth() / 2
            tempPoint1.y = r.getY() + r.getHeight() / 2
        }

        return tempPoint1;
    }

    interface ActorFactory {
        fun create(): Sheep
    }

    private val sheeps = ArrayList<Sheep>()
    private val tempPoint1 = Point3()
    private val tempRect = Rectangle()
    private val targetPoint = Point3()

    private fun createActor(): Sheep {
        return actorFactory.create()
    }

}
