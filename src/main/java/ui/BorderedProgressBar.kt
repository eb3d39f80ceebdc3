package ui

import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.ColorSheet

/**
 * A progress bar: a bordered bar filled to the progress (0 to 1).
 */
class BorderedProgressBar : LayoutBox() {
    private val border = ColorSheet()
    private val fill = ColorSheet()

    var fillColor = 0
        set(value) {
            field = value
            invalidate()
        }

    var borderColor = 0
        set(value) {
            field = value
            invalidate()
        }

    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }

    init {
        addChild(border)
        addChild(fill)
    }

    fun setPercent(percent: Float) {
        progress = percent / 100f
    }

    override fun doLayout() {
        border.color = borderColor
        border.setSize(width, height)
        fill.color = fillColor
        fill.x = 1f
        fill.y = 1f
        val p = progress.coerceIn(0f, 1f)
        fill.setSize(((width - 2f) * p).coerceAtLeast(0f), (height - 2f).coerceAtLeast(0f))
    }
}
