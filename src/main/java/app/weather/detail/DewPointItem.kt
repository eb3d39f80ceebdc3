/*
 * Shows the dew point of the current moment's weather in one lazily created text field; start and
 * stop do nothing, and refresh only recolors.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class DewPointItem : InfoItem() {
    private val textView by lazy { model.createTextField("[humidity]") }

    private fun applyColors() {
        textView.multColor = model.getTextColor()
        textView.alpha = model.getTextAlpha()
    }

    override fun update() {
        val weather = model.momentModel.weather
        val text = WeatherUtil.formatDewPoint(weather)
        textView.text = text
        // Colors are reapplied after each text change, so the field follows the model's current
        // text color and alpha.
        applyColors()
    }

    override fun start() {
    }

    override fun stop() {
    }

    override val view: DisplayObject
        get() = textView

    override fun refresh() {
        applyColors()
    }
}
