package ui

import android.content.res.Resources
import rs.lib.mp.pixi.Light

/** The density the UI atlas is loaded for on this screen. */
object UiDpi {
    /** Index of the screen's density bucket in Light.getSizeFolders(). */
    @JvmStatic
    fun currentIndex(): Int = Light.resolutionOf(Resources.getSystem().displayMetrics.density)
}
