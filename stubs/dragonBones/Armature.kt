// Stand-in for the DragonBones runtime's armature (an outside skeletal-animation engine that no
// registry serves): a named skeleton whose display is an empty container; its bones are not built.
package dragonBones

import rs.lib.mp.pixi.DisplayObjectContainer

class Armature(val name: String?) {
    val display = DisplayObjectContainer()
    var isDisposed = false
        private set

    /** Moves the skeleton's animation on by delta milliseconds; with no bones nothing moves. */
    fun advanceTime(delta: Long) {
    }

    fun dispose() {
        isDisposed = true
        display.parent?.removeChild(display)
    }
}
