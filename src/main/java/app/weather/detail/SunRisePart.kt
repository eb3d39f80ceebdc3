package app.weather.detail

import app.time.ViewItem
import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import time.TimeFormatter

/** Shows the time of sunrise of the moment's day, or "absent" when the sun does not rise that day. */
class SunRisePart : InfoItem() {
    private val textView by lazy { model.createTextField("[sunRise]") }

    override val view: DisplayObject
        get() = textView

    override fun start() {}

    override fun stop() {}

    override fun update() {
        val time = model.momentModel.day.sunRiseSetTime.riseMillis
        val text = if (time == 0L) Strings.get("Absent").lowercase() else TimeFormatter.formatTime(ViewItem.getCurrent(), time, false, true, false)
        textView.text = Strings.get("Sunrise") + " " + text
        refresh()
    }

    override fun refresh() {
        textView.multColor = model.getTextColor()
        textView.alpha = model.getTextAlpha()
    }
}
