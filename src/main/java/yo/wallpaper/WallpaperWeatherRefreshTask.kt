/*
 * Callable task that passes the engine's offset to the landscape controller as its scroll ratio,
 * doing nothing until weather has started.
 */
package yo.wallpaper

internal class WallpaperWeatherRefreshTask internal constructor(private val engine: Wallpaper.Engine) : () -> Unit {

    override operator fun invoke() {
        if (!Wallpaper.Engine.isWeatherStarted(engine)) return
        engine.view.screen.landscapeController.setScrollXRatio(engine.offset)
    }
}
