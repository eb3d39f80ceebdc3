/*
 * Shows the current weather description in one text field, hidden while the moment model has no
 * weather. update sets the text and visibility from the weather and reapplies colour; refresh only
 * reapplies the inspector's colour and alpha.
 */
package inspector

import text2.TextField
import text2.TextFieldFactory
import yo.lib.mp.model.weather.WeatherUtil
import rs.lib.mp.pixi.DisplayObject
import text2.setText
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setMultColor
import rs.lib.mp.pixi.setAlpha

class DescriptionPart : InspectorPart() {
    private val textView: TextField by lazy {
        TextFieldFactory.createTextField(inspector.fontStyle).also {
            it.alignment = 0
        }
    }

    override fun start() {}

    override fun update() {
        val moment = inspector.momentModel.weather
        val have = moment.have
        // Without weather the old text is kept but the view is hidden, and
        // MomentInspector.doLayout gives hidden views no row. With weather, a null description
        // from the formatter fails checkNotNull with IllegalStateException.
        if (have) {
            val text = checkNotNull(WeatherUtil.formatDescription(moment))
            textView.setText(text)
        }
        textView.setVisible(have)
        applyColors()
    }

    private fun applyColors() {
        textView.setMultColor(inspector.color)
        textView.setAlpha(inspector.alpha)
        textView.setAlpha(inspector.alpha)
    }

    override fun stop() {}

    override fun getView(): DisplayObject {
        return textView
    }

    override fun refresh() {
        applyColors()
    }
}
