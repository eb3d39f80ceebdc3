package time

import app.event.Signal
import app.time.TimeFormat
import app.time.ViewItem

/**
 * The clock's time services: the time format the app shows times in, and a signal for changes of
 * the time (zone, format) that clocks redraw on.
 */
object TimeService {
    private val changeEvent = Signal<Any>()

    @JvmStatic
    fun getChangeEvent(): Signal<Any> = changeEvent

    @JvmStatic
    fun getFormatter(): TimeFormat = ViewItem.getCurrent()
}
