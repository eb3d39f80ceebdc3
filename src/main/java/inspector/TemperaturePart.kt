package inspector

import rs.lib.mp.pixi.DisplayObject
import text2.TextField
import text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil

/** The big temperature at the top of the inspector's first page ("?" while there is no weather). */
class TemperaturePart : InspectorPart() {
    private val label: TextField by lazy { TextFieldFactory.createTextField(inspector.temperatureFontStyle) }

    override fun start() {}

    override fun stop() {}

    override fun getView(): DisplayObject = label

    override fun update() {
        label.text = WeatherUtil.formatTemperature(inspector.momentModel.weather, false)
        refresh()
    }

    override fun refresh() {
        label.multColor = inspector.getTextColor()
        label.alpha = inspector.getTextAlpha()
    }
}
