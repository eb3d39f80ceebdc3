/*
 * Callable task that passes the paused flag given at construction to the renderer's thread
 * controller, skipped once the engine is destroyed.
 */
package yo.wallpaper

internal class WallpaperPauseTask internal constructor(private val engine: Wallpaper.Engine, private val paused: Boolean) : () -> Unit {

    override operator fun invoke() {
        if (engine.isDestroyed) return
        engine.view.renderer.threadController.setPaused(paused)
    }
}
