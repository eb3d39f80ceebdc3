/*
 * Walks one sheep toward random points inside its flock's moving pivot rectangle and tints it for
 * the current light. start picks the first target. tick then moves the sheep by its velocity until
 * the distance covered passes the step length, and then picks a new target. updateLight builds the
 * sheep's colour matrix from its own colour and the flock's light matrix.
 */
package yo.lib.gl.effects.sheep

import kotlin.math.sqrt
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

class Sheep(private val flock: SheepFlock, landscapeView: LandscapeView, dob: DisplayObject) : LandscapeActor(landscapeView, dob) {
    private var speed = 0f
    private var baseSpeed = 0f
    /**
     * Distance covered in the current step, in the same units as stepLength.
     */
    private var stepProgress = 0f
    override var color = 0xcccccc
    private val myTargetPoint = Point3()
    private var stepLength = Float.NaN
    /**
     * Scratch colour matrix, rebuilt on every updateLight call.
     */
    private val v = ColorMatrixUtil.create()

    private fun onStepFinish() {
        stepProgress = 0f
        stepLength = 0f
        startNextStep()
    }

    private fun startNextStep() {
        val rect = flock.pivotRect
        val point = flock.randomisePointInsideArea(rect)
        myTargetPoint.x = point.x
        // The target's y becomes a depth, so myTargetPoint.y holds z and is compared with worldZ.
        myTargetPoint.y = projector!!.yToZ(point.y)

        // The first step always crawls at .001. Later, a sheep that was walking keeps walking with
        // chance .7, otherwise .2. A walking speed lies in .002 to .007; for example, random .5
        // gives (2 + 2.5) / 1000 = .0045.
        if (speed == 0f) {
            speed = .001f
        } else {
            val statProbability = if (baseSpeed > .001f) .7f else .2f
            speed = if (Math.random() < statProbability) ((2 + Math.random() * 5) / 1000).toFloat() else .001f
        }
        // baseSpeed keeps the unscaled value, so the walking test above does not depend on
        // vectorScale.
        baseSpeed = speed
        speed *= flock.vectorScale
        val dx = myTargetPoint.x - worldX
        val dy = myTargetPoint.y - worldZ
        stepLength = sqrt(dx * dx + dy * dy)
        stepProgress = 0f
        vx = speed * dx / stepLength
        vz = speed * dy / stepLength
    }

    override fun tick(delta: Long) {
        super.tick(delta)
        if (speed == 0f) return
        val deltaF = delta.toFloat()
        stepProgress += speed * deltaF
        if (stepProgress > stepLength) {
            onStepFinish()
            return
        }
        worldX += vx * deltaF
        worldZ += vz * deltaF
    }

    fun updateLight(matrix: FloatArray, coefficient: Float) {
        ColorMatrixUtil.internalSetOffsetFromInt(v, color, coefficient)
        ColorMatrixUtil.concat(v, matrix)
        DisplayUtil.setColorTransformRecursive(content, v)
    }

    fun start() {
        startNextStep()
    }
}
