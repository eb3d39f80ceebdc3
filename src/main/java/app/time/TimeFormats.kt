package app.time

object TimeFormats {
    /**
     * The time format the app shows times in.
     */
    @JvmStatic
    fun getDefault(): TimeFormat = ViewItem.getCurrent()
}
