/*
 * Base for a shader-drawn arc sprite. Radius, width and the start and end angles are kept here.
 * Each setter calls the subclass's redraw only when a value actually changes, so assigning an
 * equal value costs nothing.
 */
package app.rainbow

import kotlin.math.PI
import rs.lib.mp.pixi.ShaderDrawable
import rs.lib.mp.pixi.Texture

abstract class RainbowSprite(
    protected val texture: rs.lib.mp.pixi.Texture,
) : ShaderDrawable() {

    protected var startAngle = -PI.toFloat()
        private set

    protected var endAngle = 0f
        private set

    var radius = 300f
        set(value) {
            if (field == value) return
            field = value
            notifyChanged()
        }

    protected var thickness = 0.17453294f
        private set

    var width = 150f
        set(value) {
            if (field == value) return
            field = value
            notifyChanged()
        }

    /**
     * Both angles are stored before a single redraw, so the arc is never drawn with one new angle
     * and one old one.
     */
    fun setAngles(start: Float, end: Float) {
        if (startAngle == start && endAngle == end) return
        startAngle = start
        endAngle = end
        notifyChanged()
    }

    abstract fun redraw()

    protected fun notifyChanged() {
        redraw()
    }
}
