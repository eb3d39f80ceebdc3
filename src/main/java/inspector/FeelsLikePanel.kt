/*
 * Shows the "feels like" temperature in one text field that is hidden while the weather moment has
 * no data. update() sets visibility, rewrites the text only when data exists and reapplies colors,
 * while refresh() only reapplies the inspector's text color and alpha.
 */
package inspector

import rs.lib.mp.pixi.DisplayObject
import text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setMultColor

class FeelsLikePanel : InspectorPart() {
    /**
     * A Lazy object rather than a delegated property, so each use goes through label.value, and
     * the first read creates the field from the inspector's font style.
     */
    private val label = lazy {
        val result = TextFieldFactory.createTextField(getInspector().fontStyle)
        result.alignment = 0
        result
    }

    override fun start() {
    }

    override fun stop() {
    }

    override fun getView(): DisplayObject? {
        return label.value
    }

    private fun updateColors() {
        label.value.setMultColor(getInspector().getTextColor())
        label.value.alpha = getInspector().getTextAlpha()
    }

    override fun update() {
        val moment = getInspector().momentModel.weather
        val have = moment.have
        label.value.setVisible(have)
        if (have) {
            val text = WeatherUtil.formatFeelsLike(moment)
            label.value.text = text
        }
        updateColors()
    }

    override fun refresh() {
        updateColors()
    }
}
