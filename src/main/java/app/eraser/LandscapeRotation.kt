package app.eraser

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The turn of a photo landscape, in degrees (0, 90, 180 or 270), as its default view stores it.
 */
object LandscapeRotation {
    @JvmStatic
    fun getRotation(landscapeInfo: LandscapeInfo): Int = landscapeInfo.manifest.defaultView.rotation
}
