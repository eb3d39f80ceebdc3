/*
 * Callable task that sets the current weather's auto-update flag to the engine's
 * aggressive-download permission, once the stage is ready.
 */
package yo.wallpaper

internal class WallpaperAutoUpdateTask internal constructor(private val engine: Wallpaper.Engine) : () -> Unit {

    override operator fun invoke() {
        if (!engine.isStageReady) return
        if (engine.isDestroyed) return
        engine.glModel.location!!.weather.current.isAutoUpdate = engine.isAggressiveDownloadAllowed
    }
}
