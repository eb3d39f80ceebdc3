/*
 * A phone-inspector cell whose update picks a name for the weather's source, and whose refresh
 * restyles it from the inspector.
 */
package app.weather.detail

import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherManager

/**
 * Names the source of the weather: the station for observed weather, else the provider. Hidden
 * while the weather is missing or expired.
 */
class ProviderPart : InfoItem() {
    private val textView by lazy { model.createTextField("[provider]") }

    override val view: DisplayObject
        get() = textView

    override fun start() {}

    override fun stop() {}

    override fun update() {
        val weather = model.momentModel.weather
        val visible = weather.have && !weather.isExpired
        if (visible) {
            // The station name is used only when the location resolves to city info that has a
            // station and the weather is not substituted. Otherwise the provider's short name is
            // used, and without a provider id the localized Unknown.
            val stationInfo = model.momentModel.location.resolveCityInfo()?.getStationInfo()
            var name: String? = null
            if (stationInfo != null && !weather.isSubstituted) {
                name = stationInfo.name
            } else if (weather.providerId != null) {
                name = WeatherManager.getShortProviderName(weather.providerId!!)
            }
            textView.text = name ?: Strings.get("Unknown")
        }
        // While the cell is hidden, its text is left as it was.
        textView.isVisible = visible
        refresh()
    }

    override fun refresh() {
        textView.multColor = model.getTextColor()
        textView.alpha = model.getTextAlpha()
    }
}
