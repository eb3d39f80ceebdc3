package app.weather.detail

import app.time.ViewItem
import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import time.TimeFormatter

/** Shows the time of sunset of the moment's day, or "absent" when the sun does not set that day. */
class SunSetPart : InfoItem() {
    private val textView by lazy { model.createTextField("[sunSet]") }

    override val view: DisplayObject
        get() = textView

    override fun start() {}

    override fun stop() {}

    override fun update() {
        val time = model.momentModel.day.sunRiseSetTime.setMillis
        val text = if (time == 0L) Strings.get("Absent").lowercase() else TimeFormatter.formatTime(ViewItem.getCurrent(), time, false, true, false)
        textView.text = Strings.get("Sunset") + " " + text
        refresh()
    }

    override fun refresh() {
        textView.multColor = model.getTextColor()
        textView.alpha = model.getTextAlpha()
    }
}
