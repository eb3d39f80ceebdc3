/*
 * Dispatches the pendingEvent signal only while the listener is active and the observed lifecycle
 * is started. That happens either in onStart when already active, or when setActive switches it on
 * while the lifecycle is at least STARTED. onDestroy clears the signal's listeners. Nothing is
 * ever dispatched until setActive(true) has been called.
 */
package yo.lib

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import rs.lib.mp.event.EventSignal

class YoActivityCallbackListener(private val lifecycle: Lifecycle) : DefaultLifecycleObserver {
    val pendingEvent = EventSignal<Any>()

    private var active = false

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        if (active) {
            firePending()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        clearPending()
    }

    fun setActive(value: Boolean) {
        // append is true only on a false-to-true change, so repeated setActive(true) calls never
        // dispatch twice.
        val append = !active && value
        active = value

        if (append && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            firePending()
        }
    }

    private fun clearPending() {
        pendingEvent.clear()
    }

    private fun firePending() {
        pendingEvent.dispatch()
    }

    companion object
}
