package app.time

/**
 * The time format the app shows times in; the locale sets it.
 */
object ViewItem {
    private var current: TimeFormat? = null

    @JvmStatic
    fun getCurrent(): TimeFormat = current ?: TimeFormat.create("H:mm").also { current = it }

    @JvmStatic
    fun setTimeFormat(timeFormat: TimeFormat) {
        current = timeFormat
        TimeServices.changeEvent.dispatch(null)
    }

    @JvmStatic
    fun getContext(): TimeFormat = getCurrent()

    @JvmStatic
    fun getInstance(): TimeFormat = getCurrent()
}
