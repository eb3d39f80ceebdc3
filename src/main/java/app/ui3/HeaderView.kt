/*
 * A Control whose content is one transparent button label: its up skin serves as background, and a
 * null title shows empty text.
 */
package app.ui3

import app.tooltip.Control
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.DisplayObject

/** A header line: a title over a background. */
class HeaderView : Control() {
    private val label = Button2()

    init {
        label.name = "yo-transparent-button"
        setContent(label)
    }

    fun setBackground(value: DisplayObject?) = setUpSkin(value)

    fun setTitle(text: String?) {
        label.setText(text ?: "")
        invalidate()
    }
}
