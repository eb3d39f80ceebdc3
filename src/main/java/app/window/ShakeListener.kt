package app.window

import app.core2.logInfo
import rs.lib.mp.event.EventListener

/**
 * Hears the device being shaken while the window shows.
 */
class ShakeListener : EventListener<Any> {
    override fun onEvent(value: Any?) {
        logInfo("AppWindow: shake")
    }
}
