package yo.app.view.ads

import app.landscape.MainFragment

/**
 * Shows the loaded native splash ad over the main fragment. The ads SDK is a stand-in here, so
 * no dialog is opened and the callback runs at once.
 */
class NativeInterstitialController(private val fragment: MainFragment) {
    fun openDialog(callback: Runnable) {
        callback.run()
    }

    fun dispose() {
    }
}
