/*
 * Animates a water pump whose wheel turns with the wind. doAttach looks up body (falling back to
 * the container), optional snow, vane and wheel, calls update, then subscribes a tick listener.
 * update derives the wheel rate from wind speed and shares one body color transform with wheel and
 * vane; weather, light or general context changes rerun it. doDetach unsubscribes the listener.
 */
package app.torvelio

import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart
import landscape.LandscapeContextDelta

class WaterPumpLandscape : LandscapePart("waterPump") {

    private lateinit var body: DisplayObject
    private var snow: DisplayObject? = null
    private lateinit var wheel: DisplayObject
    private lateinit var vane: DisplayObject
    private var windAngle: Float = 0.toFloat()
    /**
     * Each tick adds windAngle times deltaTime/1000 to the wheel's rotation, so the turn follows
     * elapsed time rather than frame count.
     */
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val dt = context.ticker.deltaTime / 1000f
            val angle = windAngle * dt
            wheel.rotation += angle
        }
    }

    private fun update() {
        // Wheel speed grows with the square of the wind value and keeps its sign
        val wind = context.windSpeed
        // For wind 3 this gives 9π/180 ≈ 0.157; for wind -3, the sign flip gives -0.157.
        windAngle =
                (wind * wind * kotlin.math.PI / 180.0).toFloat()
        if (wind < 0) {
            windAngle = -windAngle
        }
        val transform = body.requestColorTransform()
        context.fillColorTransform(transform, 1200f)
        body.applyColorTransform()

        val wheelTransform = wheel.requestColorTransform()
        // Wheel and vane copy the body's matrix rather than asking the context again, so all three
        // always match.
        ColorMatrixUtil.copyMatrix(transform, wheelTransform)
        wheel.applyColorTransform()

        ColorMatrixUtil.copyMatrix(transform, vane.requestColorTransform())
        vane.applyColorTransform()

        val snow = snow
        if (snow != null) {
            val snowTransform = snow.requestColorTransform()
            context.fillColorTransform(snowTransform, 1200f, "snow")
            snow.applyColorTransform()
        }
    }

    override fun doAttach() {
        val body = container.getChildByNameOrNull("body")
        this.snow = container.getChildByNameOrNull("snow")
        this.body = if (body == null) container else body
        this.vane = container.getChildByName("vane")
        wheel = container.getChildByName("wheel")
        update()
        // Subscribed after update, so the first tick already has a wind rate.
        context.ticker.tickEvent.add(tickListener)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.changed || delta.weatherChanged || delta.lightChanged) {
            update()
        }
    }

    override fun doDetach() {
        context.ticker.tickEvent.remove(tickListener)
    }
}
