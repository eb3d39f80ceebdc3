/*
 * Draws a windmill whose "wheel" child spins on every ticker tick at a speed derived from the
 * context's wind speed, and tints the wheel for its distance. A ground part named "house" is added
 * at the same distance on construction. doAttach subscribes to ticks and finds the wheel, and
 * doDetach unsubscribes. update sets the spin rate from the wind and then refreshes the color,
 * while light-only changes refresh just the color.
 */
package scenery

import landscape.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart
import rs.lib.mp.pixi.setRotation
import rs.lib.mp.pixi.getRotation

class WindmillLandscape(instanceDir: String, distance: Float) : LandscapePart(instanceDir) {
    private lateinit var wheel: DisplayObject
    /**
     * Spin rate in radians per second, set by update and read by the tick listener.
     */
    private var angle = 0.0f
    private val colorBuffer = ColorMatrixUtil.create()

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val seconds = context.ticker.deltaMs / 1000.0F
            // Rotation added per tick scales with elapsed time, so speed does not depend on frame
            // rate; e.g. angle 0.157 over a 500 ms tick adds about 0.0785.
            val rotationDelta = angle * seconds
            wheel.setRotation(wheel.getRotation() + rotationDelta)
        }
    }

    init {
        this.distance = distance
        this.add(TappableGroundPart("house", distance))
    }

    protected override fun doAttach() {
        this.context.ticker.onTick.add(tickListener)
        // The wheel is found by name; update below colors it, so the lookup has to come first.
        this.wheel = this.container.getChildByName("wheel")
        this.update()
    }

    protected override fun doDetach() {
        this.context.ticker.onTick.remove(tickListener)
    }

    protected override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Weather changes take the full path because they may change the wind speed.
        if (!delta.all && !delta.weather) {
            if (delta.light) {
                this.updateLight()
            }
        } else {
            this.update()
        }
    }

    // Rotation speed grows with the square of the wind speed and keeps its sign
    private fun update() {
        val speed = this.context.getWindSpeed()
        // E.g. wind speed 3 gives 9 * pi / 180, about 0.157 rad/s, and -3 gives -0.157.
        this.angle = (speed * speed * Math.PI / 180.0).toFloat()
        if (speed < 0.0f) {
            angle = -angle
        }
        this.updateLight()
    }

    private fun updateLight() {
        this.context.computeColorTransform(this.colorBuffer, this.distance)
        DisplayUtil.setColorTransformRecursive(this.wheel, this.colorBuffer)
    }

}
