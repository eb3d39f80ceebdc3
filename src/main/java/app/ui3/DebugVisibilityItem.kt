/*
 * Shows the main moment's visibility distance as one text line: it listens to the moment model's
 * changes from construction until disposal, and each change or edit-mode switch reruns update,
 * which shows the item only in edit mode with the debug option on and otherwise hides it without
 * touching the text.
 */
package app.ui3

import app.hud.LandscapeHudView
import layout.LayoutContainer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import yo.lib.mp.model.options.DebugOptions

/**
 * The info flow's debug line with the visibility of the main moment's weather, shown in edit mode
 * while the debug option for it is on.
 */
class DebugVisibilityItem(private val screen: LandscapeHudView) : LayoutContainer() {
    private val label = Button2()
    private var editMode = false
    private val momentModel get() = screen.window.glModel.momentModel

    private val momentListener = EventListener<DeltaEvent> { update() }

    init {
        name = "debugVisibility"
        label.name = "yo-transparent-button"
        addChild(label)
        momentModel.onChange.add(momentListener)
        update()
    }

    fun setEditMode(value: Boolean) {
        editMode = value
        update()
    }

    private fun update() {
        isVisible = editMode && DebugOptions.isVisibilityVisible
        // A hidden item keeps its old text and is not invalidated.
        if (!isVisible) return
        label.setText("visibility: " + momentModel.weather.visibility.distance)
        invalidate()
    }

    override fun doLayout() {
        label.validate()
        setSize(width, label.height)
    }

    override fun doDispose() {
        momentModel.onChange.remove(momentListener)
        super.doDispose()
    }
}
