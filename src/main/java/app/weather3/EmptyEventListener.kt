/*
 * Event listener whose onEvent ignores every event it receives.
 */
package app.weather3

import rs.lib.mp.event.EventListener

/**
 *  No-op event listener.
 */
class EmptyEventListener internal constructor() : EventListener<Any?> {
    override fun onEvent(event: Any?) {
    }
}
