/*
 * Shows the current moment's day length in one text field: update recomputes the text and then the
 * colors, while refresh only reapplies the model's text color and alpha.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.location.moment.MomentModelUtil

class DayLengthItem: InfoItem() {
    /**
     * Created lazily on first access, so model must be ready by then.
     */
    private val textView by lazy { model.createTextField("[dayLength]") }

    override fun start() {
    }

    private fun applyColors() {
        textView.multColor = model.getTextColor()
        textView.alpha = model.getTextAlpha()
    }

    override fun update() {
        val text = MomentModelUtil.formatDayLength(model.momentModel)
        textView.text = text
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
