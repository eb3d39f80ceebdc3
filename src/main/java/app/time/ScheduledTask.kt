package app.time

/**
 * A task that a [SoundScheduler] runs once [delay] milliseconds after it is scheduled, or runs
 * with cancelled = true when it is taken out before then.
 */
abstract class ScheduledTask(val delay: Long) {
    abstract fun run(cancelled: Boolean)
}
