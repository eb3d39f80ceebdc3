package app.ocean.life

import app.core2.nowMillis
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.Point3
import vessel.VesselBase
import kotlin.math.sin

/**
 * The motion of an ocean vessel, which the vessel itself moves by its vx: each tick it bobs on the
 * waves (by the craft's wobble), and leaves the scene once it has crossed the view.
 */
open class Behavior(private val craft: VesselBase) : Actor2dScript(craft) {
    private var elapsed = 0f
    private var baseY = Float.NaN

    /**
     * Strength of the water's answer to the vessel (ripples where it sinks).
     */
    var intensity = 1f

    /**
     * Size of the craft (m) and the seconds its crossing takes.
     */
    val size: Float get() = craft.info.size.toFloat()
    val duration: Float get() = craft.liveTime

    /**
     * Pushes a touch into the ocean's water at a point given in fractions of the view.
     */
    protected val renderer = WaterTouch()

    inner class WaterTouch {
        private var handle = -1

        fun renderAt(view: Any, point: Point3, intensity: Float) {
            val water = craft.oceanLife.water
            val touch = water.touchSimulation
            if (handle == -1) handle = touch.createPoint()
            point.z = intensity
            touch.updatePoint(water, point, handle)
        }
    }

    fun getBaseY(): Float {
        if (baseY.isNaN()) baseY = craft.content.y
        return baseY
    }

    override fun doStart() {
        craft.startTime = nowMillis()
        getBaseY()
    }

    /**
     * Each tick starts from the content's rest (its base y, upright), so behaviors that add their
     * offsets to it (the sinking vessel's rise and sinking) add them to that rest, not to the last
     * tick's.
     */
    override fun tick(delta: Long) {
        if (isRunning && isPlay) {
            craft.content.y = getBaseY()
            craft.content.rotation = 0f
        }
        super.tick(delta)
    }

    override fun doTick(delta: Long) {
        elapsed += delta * 0.001f
        val time = nowMillis()
        val h = craft.height / craft.scale
        updateBody(delta, time, h)
        updateFrame(time, h)
        updateParticles(delta, time, h)
        craft.onTick(DeltaEvent("tick", delta))
        if (isRunning && craft.progress > 1f && !craft.isVisibleOnScreen) finish()
    }

    /**
     * A vessel whose behavior ends (it has crossed the view, or it has sunk) leaves the scene.
     */
    override fun doFinish() {
        craft.exited()
    }

    /**
     * Bobbing: the content rises and falls, and rocks, with the craft's wobble.
     */
    fun updateBody(deltaTime: Long, time: Long, h: Float) {
        val wobble = (craft as? Light)?.wobble ?: 0f
        if (wobble == 0f) return
        val t = time * 0.001f
        craft.content.y = getBaseY() + sin(t * 2.1f) * wobble * 40f * h
        craft.content.rotation = sin(t * 1.3f) * wobble * 10f
    }

    open fun updateFrame(time: Long, baseHeight: Float) {}

    open fun updateParticles(timeMs: Long, time: Long, scale: Float) {
        (craft as? Light)?.updateParticles(elapsed)
    }

    open fun applySinking(time: Long, scale: Float) {}
}
