package app.widget3

import app.clock.TextBounds

/**
 * The small clock's view params: the text bounds of the time, its AM/PM mark and the temperature,
 * as ClockSmallViewConfigurator fits them to the widget.
 */
class ClockSmallView(var showAmPm: Boolean = false) {
    var clockParams: TextBounds? = null
    var amPmParams: TextBounds? = null
    var temperatureParams: TextBounds? = null
}
