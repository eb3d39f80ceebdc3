package app.onboarding

import app.preload.MainWindowBase

/**
 * The native splash ad shown while the main window starts. The ads SDK is a stand-in here, so no
 * splash is ever up: dismissing one only tells the window that the splash is done.
 */
class NativeSplashController(private val win: MainWindowBase) {
    /**
     * While frozen (screenshots under a debug weather), the splash is neither shown nor updated.
     */
    var frozen = false

    fun dismissSplash() {
        win.onSplashDone()
    }

    /**
     * Forgets what was shown, so the next start may show a splash again.
     */
    fun reset() {
    }

    /**
     * Updates the shown splash to the window's current state; nothing to update without a splash.
     */
    fun refresh() {
    }

    fun dispose() {
    }
}
