package app.window

/**
 * Brings the window's moment back to the live time.
 */
class GoLiveRunnable(private val window: AppWindow) : Runnable {
    override fun run() {
        if (window.disposing) return
        window.momentController.goLive()
    }
}
