package layout

import rs.lib.mp.gl.display.LayoutBox

/**
 * A layout box with a one-time start: doInit runs when the container first reaches the stage,
 * before the stage-added hooks of subclasses go on.
 */
open class LayoutContainer : LayoutBox() {
    var isInitialized = false
        private set

    override fun doStageAdded() {
        if (!isInitialized) {
            isInitialized = true
            doInit()
        }
        super.doStageAdded()
    }

    protected open fun doInit() {
    }
}
