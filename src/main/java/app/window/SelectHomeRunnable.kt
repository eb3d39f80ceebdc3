package app.window

import yo.lib.mp.model.YoModel

/**
 * Shows the home location again.
 */
class SelectHomeRunnable(private val window: AppWindow) : Runnable {
    // Resolved where the runnable is made (the worker thread); run() selects it on the GL thread.
    private val homeId = YoModel.locationManager.resolveHomeId()

    override fun run() {
        if (window.disposing || !window.contentReady) return
        window.selectLocation(homeId, false)
    }
}
