package device

import display.Display
import rs.lib.mp.pixi.DensityBuckets

/** The texture resolution that fits this screen. */
object ScreenResolution {
    fun current(): Int = DensityBuckets.resolutionOf(Display.scaleFactor())
}
