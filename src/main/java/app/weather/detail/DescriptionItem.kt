/*
 * Shows the weather description of the model's current moment in one text field; update rewrites
 * the text and colors, and refresh only recolors.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class DescriptionItem: InfoItem() {
    private val textView by lazy { model.createTextField("[description]") }

    override fun start() {
    }

    /**
     * Shared by update and refresh, so recoloring never reformats the text.
     */
    private fun applyColors() {
        textView.multColor = model.getTextColor()
        textView.alpha = model.getTextAlpha()
    }

    override fun update() {
        val weather = model.momentModel.weather
        textView.text = WeatherUtil.formatDescription(weather)
        applyColors()
    }

    override fun stop() {
    }

    override val view: DisplayObject
        get() = textView

    override fun refresh() {
        applyColors()
    }
}
