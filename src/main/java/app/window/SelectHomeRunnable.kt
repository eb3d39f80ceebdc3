package app.window

import yo.lib.mp.model.YoModel

/**
 * Shows the home location again.
 */
class SelectHomeRunnable(private val window: AppWindow) : Runnable {
    override fun run() {
        if (window.disposing || !window.contentReady) return
        window.selectLocation(YoModel.locationManager.resolveHomeId(), false)
    }
}
