package yo.alarm.lib

/**
 * The alarm clock's service settings, set by the host at start-up.
 */
object AlarmService {
    @JvmField
    var debug = false
}
