package app.landscape

import app.core.AppHost
import app.preload.MainWindowBase

/**
 * Joins the main window to the application host: once the window's content has stopped, the
 * host counts as paused (widgets and notifications then update on their own).
 */
class WindowHost(val win: MainWindowBase) {
    fun onPause() {
        AppHost.getInstance().setPaused()
    }
}
