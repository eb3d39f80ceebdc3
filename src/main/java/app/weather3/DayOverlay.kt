package app.weather3

import layout.LayoutContainer
import rs.lib.mp.pixi.ColorSheet

/** A coloured sheet laid over a day, at the day's size. */
class DayOverlay : LayoutContainer() {
    private val sheet = ColorSheet()

    init {
        addChild(sheet)
    }

    fun setOverlayColor(value: Int) {
        sheet.color = value
    }

    fun setOverlayAlpha(value: Float) {
        sheet.alpha = value
    }

    override fun doLayout() {
        sheet.setSize(width, height)
    }
}
