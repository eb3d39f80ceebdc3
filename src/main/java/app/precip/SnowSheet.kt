/*
 * Base for snow drawables: holds the size, density, type, enabled flag, wind speed, play flag and
 * RGBA colour that a subclass renders. Changes to size, density, type or enabled call
 * onInvalidate, while wind speed, colour and playing are set without it.
 */
package app.precip

import rs.lib.mp.pixi.ShaderDrawable
import rs.lib.mp.pixi.Texture
import kotlin.math.sqrt

abstract class SnowSheet(val texture: Texture) : ShaderDrawable() {

    protected var size: Int = 0
        private set

    var windSpeed = 0f
    val color2: FloatArray = floatArrayOf(1f, 1f, 1f, 1f)

    var type: String? = "snow"
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var enabled = true
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var density = 1f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var playing = false

    /**
     * Size is the diagonal, so a square of that side centred on the box covers it at any rotation:
     * 300 by 400 gives 500.
     */
    fun setSize(w: Int, h: Int) {
        val s = sqrt((w * w + h * h).toDouble()).toInt()
        if (size == s) return
        size = s
        invalidate()
    }

    protected abstract fun onInvalidate()

    protected fun invalidate() = onInvalidate()
}
