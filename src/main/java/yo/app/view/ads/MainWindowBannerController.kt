package yo.app.view.ads

import app.preload.MainWindowBase

/**
 * The banner ad of the main window. The ads SDK is a stand-in here, so no banner is placed.
 */
class MainWindowBannerController(private val win: MainWindowBase) {
    fun start() {
    }

    fun dispose() {
    }
}
