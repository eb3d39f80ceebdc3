/*
 * Listener for events of any type that ignores each one.
 */
package app.landscape

import rs.lib.mp.event.EventListener

class NoopObjectListener : EventListener<Any> {
    override fun onEvent(event: Any) = Unit
}
