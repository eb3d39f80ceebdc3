package inspector

import rs.lib.mp.pixi.DisplayObject
import text2.TextField
import text2.TextFieldFactory

/** Shows the UV index; the weather model holds none, so the part stays hidden. */
class UvIndexPart : InspectorPart() {
    private val label: TextField by lazy {
        TextFieldFactory.createTextField(inspector.fontStyle).also { it.alignment = 0 }
    }

    override fun start() {}

    override fun stop() {}

    override fun getView(): DisplayObject = label

    override fun update() {
        label.isVisible = false
        refresh()
    }

    override fun refresh() {
        label.multColor = inspector.getTextColor()
        label.alpha = inspector.getTextAlpha()
    }
}
