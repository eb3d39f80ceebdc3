/*
 * An inspector row joining "Wind", the wind direction and the wind speed with spaces. It is hidden
 * while the moment's weather has no data.
 */
package inspector

import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import text2.TextField
import text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil

/** The wind direction and speed, hidden whenever the weather moment has no data. */
class WindPart : InspectorPart() {
    private val label: TextField by lazy {
        TextFieldFactory.createTextField(inspector.fontStyle).also { it.alignment = 0 }
    }

    override fun start() {}

    override fun stop() {}

    override fun getView(): DisplayObject = label

    override fun update() {
        val weather = inspector.momentModel.weather
        // The old text stays when the weather has no data, but it is not shown.
        label.isVisible = weather.have
        if (weather.have) {
            // Empty parts are dropped before the join, so an empty direction gives "Wind" and the
            // speed with a single space between them.
            label.text = listOf(Strings.get("Wind"), WeatherUtil.formatWindDirection(weather), WeatherUtil.formatWindSpeed(weather))
                .filter { it.isNotEmpty() }.joinToString(" ")
        }
        refresh()
    }

    override fun refresh() {
        label.multColor = inspector.getTextColor()
        label.alpha = inspector.getTextAlpha()
    }
}
