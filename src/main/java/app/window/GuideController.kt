package app.window

/**
 * Runs the window's guides (tutorials, offers) one at a time.
 */
open class GuideController(val win: AppWindow) {
    /**
     * Makes sure the guide that the window's state calls for is running.
     */
    open fun validate() {
    }
}
