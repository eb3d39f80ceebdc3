package yo.lib.gl.town.house.window

import rs.lib.mp.gl.display.LayoutBox

/**
 * What is seen behind a lit window (people, a cat...): laid over the window and shown while its
 * room light is on. Subclasses fill it.
 */
open class WindowBox(@JvmField protected val myWindow: Window) : LayoutBox() {
    open fun attach() {}

    open fun detach() {}

    /**
     * A tap on the window; true when the box used it.
     */
    open fun handleWindowTap(shared: Boolean): Boolean = false
}
