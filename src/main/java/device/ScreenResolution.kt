package device

import display.Display
import rs.lib.mp.pixi.Light

/** The texture resolution that fits this screen. */
object ScreenResolution {
    fun current(): Int = Light.resolutionOf(Display.scaleFactor())
}
