package inspector

import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import text2.TextField
import text2.TextFieldFactory
import yo.lib.mp.model.weather.MomentWeather
import kotlin.math.roundToInt

/** Shows the chance of precipitation (water to fall), hidden while the weather gives none. */
class WaterPart : InspectorPart() {
    private val label: TextField by lazy {
        TextFieldFactory.createTextField(inspector.fontStyle).also { it.alignment = 0 }
    }

    override fun start() {}

    override fun stop() {}

    override fun getView(): DisplayObject = label

    override fun update() {
        val weather = inspector.momentModel.weather
        val text: String? = WaterPart.text(weather)
        label.isVisible = text != null
        if (text != null) label.text = text
        refresh()
    }

    override fun refresh() {
        label.multColor = inspector.getTextColor()
        label.alpha = inspector.getTextAlpha()
    }

    companion object {
        /** "Precipitation 40%" from the chance, a fraction, or null while the weather has none. */
        fun text(weather: MomentWeather): String? {
            val precipitation = weather.sky.precipitation
            val probability = precipitation.probability
            if (!weather.have || !precipitation.have() || probability.isNaN()) return null
            return Strings.get("Precipitation") + " " + (probability * 100).roundToInt() + "%"
        }
    }
}
