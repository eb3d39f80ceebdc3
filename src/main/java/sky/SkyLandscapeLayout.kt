/*
 * Lays out the sky part of the sky landscape. The view scale is fixed at 1. doLayout sets the sky
 * scale from screen density. The camera is sized to the viewport, or to the horizon level when one
 * is set, but only while the landscape is visible. doShow redoes the sizing when the view appears.
 */
package sky

import platform.Platform
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import rs.lib.mp.pixi.getScale

class SkyLandscapeLayout(landscape: Landscape) : LandscapeView(landscape) {
    protected override fun computeScale(previousWidth: Float, previousHeight: Float, previousRotation: Float): Float {
        return 1.0F
    }

    // Fits the sky camera to the landscape size, using the manifest's horizon level when it is set
    private fun applyHorizon() {
        val sky = getSkyPart()
        val width = this.landscape.getViewportWidth()
        var height = this.landscape.getViewportHeight()
        // -1 marks a viewport size not yet known; nothing is sized until both values are known.
        if (width != -1.0F && height != -1.0F) {
            val manifest = viewInfo.manifest
            val horizonLevel = manifest.horizonLevel.toFloat()
            if (horizonLevel != -1.0F) {
                height = horizonLevel
            }
            val camera = sky
            val scale = camera.getScale()
            camera.setOffset(0.0F, 0.0F)
            // Sizes are divided by the sky scale, so the camera covers the viewport in unscaled
            // units; e.g. width 1080 at scale 2 gives 540.
            val scaledWidth = width / scale
            camera.setSize(scaledWidth, height / scale)
            camera.setMinWidth(scaledWidth)
        }
    }

    protected override fun doLayout() {
        val sky = getSkyPart()
        // E.g. 320 dpi gives a scale of 2 * 1.2 = 2.4; the scale is set even when the camera is
        // not resized.
        sky.setScale(Platform.getDpi() / 160.0F * 1.2F)
        val width = this.landscape.getViewportWidth()
        val height = this.landscape.getViewportHeight()
        if (width != -1.0F && height != -1.0F) {
            // Sizing is skipped while hidden; doShow applies it once the landscape is shown.
            if (!this.landscape.isVisible) {
                return
            }
            this.applyHorizon()
        }
    }

    override fun doShow() {
        this.applyHorizon()
    }
}
