package app.toolbar

import app.tooltip.Control
import rs.lib.mp.gl.ui.Button2

/** The title of the toolbar: one line of text, set by the toolbar's state tracker. */
class TitleBar(private val toolbar: ToolbarView) : Control() {
    private val label = Button2()

    init {
        name = "titleBar"
        label.name = "yo-transparent-button"
        setContent(label)
    }

    fun setText(text: String) {
        label.setText(text)
        invalidate()
    }

    override fun doLayout() {
        label.validate()
        label.y = (height - label.height) / 2f
    }
}
