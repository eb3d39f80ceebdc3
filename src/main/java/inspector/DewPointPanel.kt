/*
 * Shows the current dew point in one text field that is hidden while the weather moment has no
 * data. update() sets visibility, rewrites the text only when data exists and then reapplies
 * colors, while refresh() only reapplies the inspector's text color and alpha.
 */
package inspector

import rs.lib.mp.pixi.DisplayObject
import text2.TextField
import text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setMultColor

class DewPointPanel : InspectorPart() {
    /**
     * Built on first access, so the inspector must already be attached when getView() or update()
     * first reads it.
     */
    val label: TextField by lazy {
        val result = TextFieldFactory.createTextField(getInspector().fontStyle)
        result.alignment = 0
        result
    }

    override fun start() {
    }

    override fun stop() {
    }

    override fun getView(): DisplayObject? {
        return label
    }

    private fun updateColors() {
        label.setMultColor(getInspector().getTextColor())
        label.alpha = getInspector().getTextAlpha()
    }

    override fun update() {
        val moment = getInspector().momentModel.weather
        val have = moment.have
        label.setVisible(have)
        // When have is false the previous text is kept, only hidden.
        if (have) {
            val text = WeatherUtil.formatDewPoint(moment)
            label.text = text
        }
        updateColors()
    }

    override fun refresh() {
        updateColors()
    }
}
