package app.onboarding

import app.preload.MainWindowBase

/**
 * The native splash ad shown while the main window starts. The ads SDK is a stand-in here, so
 * the splash is done at once.
 */
class NativeSplashController(private val win: MainWindowBase) {

    fun dispose() {
    }
}
