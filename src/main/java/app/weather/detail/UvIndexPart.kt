package app.weather.detail

import rs.lib.mp.pixi.DisplayObject

/** Shows the UV index; the weather model holds none, so the item stays hidden. */
class UvIndexPart : InfoItem() {
    private val textView by lazy { model.createTextField("[uvIndex]") }

    override val view: DisplayObject
        get() = textView

    override fun start() {}

    override fun stop() {}

    override fun update() {
        textView.isVisible = false
        refresh()
    }

    override fun refresh() {
        textView.multColor = model.getTextColor()
        textView.alpha = model.getTextAlpha()
    }
}
