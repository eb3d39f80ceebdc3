/*
 * Keeps both icons in one container given to the button as its icon; each setter removes the icon
 * it replaces.
 */
package app.ui3

import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/** A refresh button: the refresh arrow drawn over a circle. */
class RefreshButton : Button2() {
    private val icons = DisplayObjectContainer()
    private var circleIcon: DisplayObject? = null
    private var refreshIcon: DisplayObject? = null

    init {
        setIcon(icons)
    }

    fun setCircleIcon(value: DisplayObject) {
        circleIcon?.let { icons.removeChild(it) }
        circleIcon = value
        // Index 0 keeps the circle beneath the refresh arrow, whichever is set first.
        icons.addChildAt(value, 0)
        invalidate()
    }

    fun setRefreshIcon(value: DisplayObject) {
        refreshIcon?.let { icons.removeChild(it) }
        refreshIcon = value
        icons.addChild(value)
        invalidate()
    }
}
