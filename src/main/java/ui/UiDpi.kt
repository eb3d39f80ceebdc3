package ui

import android.content.res.Resources
import rs.lib.mp.pixi.DensityBuckets

/** The density the UI atlas is loaded for on this screen. */
object UiDpi {
    /** Index of the screen's density bucket in DensityBuckets.getSizeFolders(). */
    @JvmStatic
    fun currentIndex(): Int = DensityBuckets.resolutionOf(Resources.getSystem().displayMetrics.density)
}
