package app.time

import rs.lib.mp.event.EventSignal

/**
 * The clock format of the app for the views that show the time: getFormatter() gives the format
 * that the locale set, changeEvent tells of a new one.
 */
object TimeServices {
    val instance: TimeServices
        get() = this

    val changeEvent = EventSignal<Any>()

    @JvmStatic
    fun getFormatter(): TimeFormat = ViewItem.getCurrent()
}
