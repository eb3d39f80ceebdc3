/*
 * Forwards a pause to the host held by the main window's controller when invoked.
 */
package app.preload

internal class PauseHostAction(private val mainWindow: MainWindowBase) : () -> Unit {
    override operator fun invoke() {
        mainWindow.controller.host.onPause()
    }
}
