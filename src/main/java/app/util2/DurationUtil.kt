package app.util2

/**
 * Splits a span of time into whole units.
 */
object DurationUtil {
    /**
     * A span of time; hours and minutes are the whole hours and whole minutes it lasts.
     */
    class Duration(val millis: Long) {
        val hours: Long
            get() = millis / 3_600_000L

        val minutes: Long
            get() = millis / 60_000L
    }

    fun toDuration(millis: Long): Duration = Duration(millis)
}
