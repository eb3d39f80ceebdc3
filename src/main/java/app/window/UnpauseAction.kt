package app.window

import app.core2.Callback2

/**
 * Takes back the pause step of a native window that has closed.
 */
class UnpauseAction(private val refreshContent: Boolean, private val window: AppWindow) : Callback2 {
    override fun run() {
        if (window.disposing) return
        if (refreshContent) {
            window.rotateView(-1)
        }
    }
}
