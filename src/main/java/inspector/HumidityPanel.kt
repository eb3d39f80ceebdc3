/*
 * Shows the current humidity in one text field that is hidden while the weather moment has no
 * data. update() writes the text only when data exists, then sets visibility and reapplies colors,
 * while refresh() only reapplies the inspector's text color and alpha.
 */
package inspector

import rs.lib.mp.pixi.DisplayObject
import text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setMultColor

class HumidityPanel : InspectorPart() {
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
        // Without data the old text stays in the field but is hidden on the next line.
        if (have) {
            val text = WeatherUtil.formatHumidity(moment)
            label.value.text = text
        }
        label.value.setVisible(have)
        updateColors()

    }

    override fun refresh() {
        updateColors()
    }
}
