package ui

import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.ColorSheet

/**
 * A GL progress bar: a background bar and over it a fill as long as the progress (0 to 100), each
 * with its own colour and alpha. Without a width given it is 200 dp wide.
 */
class ProgressBar : LayoutBox() {
    private val background = ColorSheet()
    private val fill = ColorSheet()
    private var progress = 0f

    init {
        addChild(background)
        addChild(fill)
    }

    fun setProgress(percent: Float) {
        progress = percent
        invalidate()
    }

    fun setFillColor(value: Int) {
        fill.color = value
    }

    fun setBackgroundColor(value: Int) {
        background.color = value
    }

    fun setFillAlpha(value: Float) {
        fill.alpha = value
    }

    fun setBackgroundAlpha(value: Float) {
        background.alpha = value
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (width.isNaN()) width = 200 * requireStage().uiManager.dpiScale
    }

    override fun doLayout() {
        val h = if (height.isNaN()) 0f else height
        background.setSize(width, h)
        fill.setSize(width * progress.coerceIn(0f, 100f) / 100f, h)
    }
}
