/*
 * Shows the inspector moment model's day length in one text field. update formats the length
 * through MomentModelUtil, sets the text and reapplies colour and alpha, while refresh only
 * reapplies colour and alpha.
 */
package inspector

import text2.TextField
import text2.TextFieldFactory
import yo.lib.mp.model.location.moment.MomentModelUtil
import rs.lib.mp.pixi.DisplayObject
import text2.setText
import rs.lib.mp.pixi.setMultColor
import rs.lib.mp.pixi.setAlpha

class DayLengthPart : InspectorPart() {
    /**
     * Built on first access with the inspector's font style, so inspector must already be set when
     * getView or update first runs.
     */
    private val textView: TextField by lazy {
        TextFieldFactory.createTextField(inspector.fontStyle).also {
            it.alignment = 0
        }
    }

    private fun applyColors() {
        textView.setMultColor(inspector.color)
        textView.setAlpha(inspector.alpha)
    }

    override fun start() {}

    override fun update() {
        val text = MomentModelUtil.formatDayLength(inspector.momentModel)
        textView.setText(text)
        applyColors()
    }

    override fun stop() {}

    override fun getView(): DisplayObject {
        return textView
    }

    override fun refresh() {
        applyColors()
    }
}
