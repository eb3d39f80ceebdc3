/*
 * An inspector row showing when the weather was last updated. It is hidden while the moment's
 * weather has no data.
 */
package inspector

import rs.lib.mp.pixi.DisplayObject
import text2.TextField
import text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil

/** Shows when the weather was updated, hidden whenever the weather moment has no data. */
class UpdateTimePart : InspectorPart() {
    /**
     * Lazy, so the font style is read only after attach has set the inspector.
     */
    private val label: TextField by lazy {
        TextFieldFactory.createTextField(inspector.fontStyle).also { it.alignment = 0 }
    }

    override fun start() {}

    override fun stop() {}

    override fun getView(): DisplayObject = label

    override fun update() {
        val weather = inspector.momentModel.weather
        // Without data the text is null, so the label is hidden and keeps its earlier text.
        val text: String? = if (weather.have) WeatherUtil.formatUpdateTime(weather, false) else null
        label.isVisible = text != null
        if (text != null) label.text = text
        refresh()
    }

    override fun refresh() {
        label.multColor = inspector.getTextColor()
        label.alpha = inspector.getTextAlpha()
    }
}
