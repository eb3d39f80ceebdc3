package app.weather.detail

import rs.lib.mp.pixi.DisplayObject

/** Shows the chance of precipitation (water to fall), hidden while the weather gives none. */
class WaterPart : InfoItem() {
    private val textView by lazy { model.createTextField("[water]") }

    override val view: DisplayObject
        get() = textView

    override fun start() {}

    override fun stop() {}

    override fun update() {
        val weather = model.momentModel.weather
        val text: String? = inspector.WaterPart.text(weather)
        textView.isVisible = text != null
        if (text != null) textView.text = text
        refresh()
    }

    override fun refresh() {
        textView.multColor = model.getTextColor()
        textView.alpha = model.getTextAlpha()
    }
}
