package app.ui3

import layout.LayoutContainer
import rs.lib.mp.gl.display.LayoutBox

/**
 * One item of a laid-out group: holds a control and takes its size, so that the group's layout
 * places the control.
 */
class UiLayoutItem(val content: LayoutBox) : LayoutContainer() {
    init {
        addChild(content)
        // Sized from the start (as a group is), so that its validation lays it out and it takes
        // the size of its content.
        setSize(0f, 0f)
    }

    override fun doLayout() {
        content.validate()
        content.x = 0f
        content.y = 0f
        setSize(content.width, content.height)
    }
}
