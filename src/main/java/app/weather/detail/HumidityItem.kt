/*
 * Shows the current moment's humidity in one text field, formatted from the weather on each
 * update; refresh only reapplies text color and alpha.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class HumidityItem: InfoItem() {
    private val textView by lazy { model.createTextField("[humidity]") }

    private fun applyColors() {
        textView.multColor = model.getTextColor()
        textView.alpha = model.getTextAlpha()
    }

    override fun update() {
        val weather = model.momentModel.weather
        val text = WeatherUtil.formatHumidity(weather)
        textView.text = text
        applyColors()
    }

    override fun start() {
    }

    override fun stop() {
    }

    /**
     * Returns the same field on every read, so callers can attach it once and later updates show
     * through it.
     */
    override val view: DisplayObject
        get() = textView

    override fun refresh() {
        applyColors()
    }
}
