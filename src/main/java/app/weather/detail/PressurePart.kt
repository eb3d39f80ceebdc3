/*
 * A phone-inspector cell that reads the moment's weather on each update and then re-applies the
 * inspector's text colour and alpha.
 */
package app.weather.detail

import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

/** Shows the pressure, hidden whenever the weather moment has no data. */
class PressurePart : InfoItem() {
    /**
     * The field is built on first use of view, which create reaches only after model is set.
     */
    private val textView by lazy { model.createTextField("[pressure]") }

    override val view: DisplayObject
        get() = textView

    override fun start() {}

    override fun stop() {}

    override fun update() {
        val weather = model.momentModel.weather
        // When there is weather but the pressure has an error, the text is the localized label
        // followed by "?".
        val text: String? = if (weather.have) Strings.get("Pressure") + " " + (if (weather.pressure.error != null) "?" else WeatherUtil.formatPressureValue(weather)) else null
        textView.isVisible = text != null
        if (text != null) textView.text = text
        refresh()
    }

    override fun refresh() {
        textView.multColor = model.getTextColor()
        textView.alpha = model.getTextAlpha()
    }
}
