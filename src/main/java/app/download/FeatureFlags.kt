package app.download

import app.event.Signal
import rs.lib.mp.event.Event

/**
 * The remote config can lock the app out of the servers; while locked no download starts.
 */
object FeatureFlags {
    private var serverAccessLock = false

    private val internetAccessLockChangeEvent = Signal<Event>()

    @JvmStatic
    fun getInternetAccessLockChangeEvent(): Signal<Event> = internetAccessLockChangeEvent

    /**
     * Listeners hear of the change only when the lock really changes.
     */
    @JvmStatic
    fun setServerAccessLock(value: Boolean) {
        if (serverAccessLock == value) return
        serverAccessLock = value
        internetAccessLockChangeEvent.dispatch(Event("change"))
    }

    @JvmStatic
    fun isInternetAccessLocked(): Boolean = serverAccessLock

    @JvmStatic
    fun isInternetLocked(): Boolean = serverAccessLock

    @JvmStatic
    fun isRemoteBlocked(): Boolean = serverAccessLock

    @JvmStatic
    fun isEnabled(): Boolean = serverAccessLock
}
