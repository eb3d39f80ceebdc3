/*
 * A phone-inspector cell that writes the wind on two lines, with the direction after the localized
 * label and the speed below it, in the inspector's wind font.
 */
package app.weather.detail

import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import text2.TextField
import text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil

/** The wind direction and speed at the right of the phone inspector's header, hidden without weather. */
class WindPart : InfoItem() {
    private val label: TextField by lazy {
        // The alignment is set once, when the field is first created on access to view.
        TextFieldFactory.createTextField(model.windFontStyle).also { it.alignment = 2 }
    }

    override val view: DisplayObject
        get() = label

    override fun start() {}

    override fun stop() {}

    override fun update() {
        val weather = model.momentModel.weather
        label.isVisible = weather.have
        if (weather.have) {
            label.text = Strings.get("Wind") + " " + WeatherUtil.formatWindDirection(weather) + "\n" + WeatherUtil.formatWindSpeed(weather)
        }
        // Styling runs even while the field is hidden, so it has the current colour and alpha when
        // weather returns.
        refresh()
    }

    override fun refresh() {
        label.multColor = model.getTextColor()
        label.alpha = model.getTextAlpha()
    }
}
