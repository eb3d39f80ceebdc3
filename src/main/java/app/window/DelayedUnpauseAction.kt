package app.window

import app.core2.Callback2

/**
 * Runs on the worker thread after the home or the location info changed: the landscape follows
 * the location's choice.
 */
class DelayedUnpauseAction(private val window: AppWindow) : Callback2 {
    override fun run() {
        if (window.disposing) return
        window.refreshLandscape(false)
    }
}
