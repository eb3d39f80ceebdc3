/*
 * Stacks two display objects, back first so front draws over it, sizes both to the container on
 * every layout, and forwards pressed state to whichever of them is Pressable.
 */
package app.weather3

import gl.Pressable
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

class FrontBackContainer(private val front: DisplayObject, private val back: DisplayObject): LayoutBox(), Pressable {

    init {
        addChild(back)
        addChild(front)
    }

    override fun doLayout() {
        DisplayUtil.setSizeOf(back, width, height)
        DisplayUtil.setSizeOf(front, width, height)
    }

    override fun setPressed(value: Boolean) {
        (front as? Pressable)?.setPressed(value)
        (back as? Pressable)?.setPressed(value)
    }
}
