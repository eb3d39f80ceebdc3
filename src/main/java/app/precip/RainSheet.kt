/*
 * Base for rain drawables: holds a size taken from the box diagonal, a density, speed and play
 * flags, and passes changes on to subclasses. Size and density changes call onRefresh, while
 * enabling and becoming visible call onInvalidate.
 */
package app.precip

import rs.lib.mp.pixi.ShaderDrawable
import rs.lib.mp.pixi.Texture
import kotlin.math.sqrt

abstract class RainSheet(protected val texture: Texture) : ShaderDrawable() {

    protected var size: Int = 0
        private set

    override var scale = 1f
    var speed = 0f
    var playing = false

    var enabled = true
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var density: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            refresh()
        }

    private var visible = true

    /**
     * Size is the diagonal: 300 by 400 gives 500.
     */
    fun setSize(w: Int, h: Int) {
        val s = sqrt((w * w + h * h).toDouble()).toInt()
        if (size == s) return
        size = s
        refresh()
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
        if (visible == value) return
        visible = value
        super.isVisible = value
        if (value) invalidate()
    }

    private fun invalidate() {
        onInvalidate()
    }

    private fun refresh() {
        onRefresh()
    }

    protected abstract fun onInvalidate()

    protected abstract fun onRefresh()

    companion object {
        // Rounds up to a power of two by spreading the highest set bit of n − 1 into every lower
        // bit: 100 gives 128, 64 stays 64 and 0 gives 0.
        fun nextPowerOfTwo(n: Int): Int {
            var v = n
            v--
            v = v or (v shr 1)
            v = v or (v shr 2)
            v = v or (v shr 4)
            v = v or (v shr 8)
            v = v or (v shr 16)
            v++
            return v
        }
    }
}
