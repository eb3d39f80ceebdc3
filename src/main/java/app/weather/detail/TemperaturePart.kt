package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import text2.TextField
import text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil

/** The big temperature in the middle of the phone inspector's header ("?" while there is no weather). */
class TemperaturePart : InfoItem() {
    private val label: TextField by lazy { TextFieldFactory.createTextField(model.temperatureFontStyle) }

    override val view: DisplayObject
        get() = label

    override fun start() {}

    override fun stop() {}

    override fun update() {
        label.text = WeatherUtil.formatTemperature(model.momentModel.weather, false)
        refresh()
    }

    override fun refresh() {
        label.multColor = model.getTextColor()
        label.alpha = model.getTextAlpha()
    }
}
