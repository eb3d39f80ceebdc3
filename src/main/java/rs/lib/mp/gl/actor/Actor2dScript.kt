package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.script.Script

open class Actor2dScript(@JvmField var actor: Actor2d) : Script() {

    fun motion(e: DisplayEvent) {
        doMotion(e)
    }

    open fun doMotion(e: DisplayEvent) {}

    protected open fun doTap(e: DisplayEvent) {}

    /**
     * Tap is passed to the sub-script first.
     * @param e original display tap event
     */
    open fun tap(e: DisplayEvent) {
        // The sub-script gets the tap before this script's own handler.
        val subScript = subScript
        if (subScript != null && subScript is Actor2dScript) subScript.tap(e)
        doTap(e)
    }
}
