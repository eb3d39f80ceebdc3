package controls

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.DisplayObject

/** A button that a press turns on and off; while on it shows its focus skin. */
open class ToggleButton : Button2() {
    var isSelected = false
        set(value) {
            if (field == value) return
            field = value
            updateSkin()
        }

    init {
        actionEvent.add(EventListener<Event> { isSelected = !isSelected })
    }

    override fun selectSkin(): DisplayObject? {
        if (isSelected && focusedSkin != null) return focusedSkin
        return super.selectSkin()
    }
}
