/*
 * Connects a landscape to the live wallpaper engine and turns the wallpaper's horizontal scroll
 * offset into the landscape's pan. The constructor sets the context's name, clip mode, quality and
 * antialiasing. Both the start of loading and a change of settings apply the stored offset again
 * through reflectCurrentXOffset2. That method combines a pivot ratio with the offset, pans the
 * landscape view if the landscape is added, and then asks the engine's renderer for a frame.
 */
package wallpaper.gl

import alarm.WallpaperOptions
import app.core2.logInfo
import app.device.DeviceQuirks
import landscape.LandscapeContext
import sensors.TiltController
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeController
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.wallpaper.Wallpaper

class WallpaperLandscapeController(private val engine: Wallpaper.Engine, host: LandscapeHost, context: LandscapeContext) : LandscapeController(host, context) {
    private var xOffset = 0.0f

    init {
        context.name = "Wallpaper"
        context.clipMode = "clip"
        context.quality = 4
        context.setAntialias(!DeviceQuirks.enabled)
    }

    override fun attach(landscape: Landscape) {
        super.attach(landscape)

        host.name = "Wallpaper"
    }

    override fun onLoadStart() {
        setScrollXRatio(this.engine.offset)
    }

    override fun getLandscapeView(): TiltController? {
        return this.engine.controller.soundController
    }

    override fun prepareSettings() {
        val isParallaxEnabled = WallpaperOptions.parallax.isEnabled
        // The parallax flag is read on the calling thread, and then applied together with the pan
        // on the host's thread.
        this.host.threadController.post {
            host.context.setParallaxEnabled(isParallaxEnabled)
            reflectCurrentXOffset2()
        }
    }

    private fun reflectCurrentXOffset2() {
        val landscape = this.host.getLandscape()
        // If there is no orientation info, the pivot stays at 0.5, the centre. Otherwise the
        // pivot's x is divided by the landscape width to get a ratio.
        val portraitInfo = landscape.info.manifest.getOrientationInfo(1)
        var pivotXRatio = 0.5f
        if (portraitInfo != null) {
            pivotXRatio = portraitInfo.pivot.x / landscape.width
        }
        // When the wallpaper is not centered, the pivot is 0, so the offset becomes the pan ratio
        // directly.
        if (!WallpaperOptions.isCentered) {
            pivotXRatio = 0.0f
        }
        var xOffset2 = this.xOffset
        if (WallpaperOptions.isLocked) {
            xOffset2 = 0.0f
        }
        // The offset spans from the pivot to 1. For example, pivot 0.5 and offset 0.4 give 0.5 +
        // 0.5 * 0.4 = 0.7. A locked wallpaper stays at the pivot.
        val scrollXRatio = pivotXRatio + ((1 - pivotXRatio) * xOffset2)
        logInfo("reflectCurrentXOffset(), pivotX=$pivotXRatio, xOffset=$xOffset2, scrollXRatio=$scrollXRatio")
        if (landscape.isAdded) {
            landscape.view.setPanXRatio(scrollXRatio)
        }
        this.engine.view.renderer.requestRender()
    }

    fun setScrollXRatio(xRatio: Float) {
        this.xOffset = xRatio
        reflectCurrentXOffset2()
    }
}
