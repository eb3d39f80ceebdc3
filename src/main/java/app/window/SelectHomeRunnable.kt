package app.window

/**
 * Shows the home location again.
 */
class SelectHomeRunnable(private val window: AppWindow) : Runnable {
    override fun run() {
        if (window.disposing || !window.contentReady) return
        // "#home", as the location holds it, so the home that is shown stays a no-op and follows geolocation.
        window.selectLocation("#home", false)
    }
}
