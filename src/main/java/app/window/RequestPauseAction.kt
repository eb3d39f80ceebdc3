package app.window

import app.core2.Callback2

/**
 * Adds pause steps to the landscape while native windows cover it.
 */
class RequestPauseAction(private val steps: Int, private val window: AppWindow) : Callback2 {
    override fun run() {
        if (window.disposing) return
        window.rotateView(steps)
    }
}
