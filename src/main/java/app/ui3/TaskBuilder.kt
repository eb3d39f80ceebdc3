package app.ui3

import layout.LayoutContainer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.StageAware

/**
 * The small view that stands for a folded panel (such as the temperature indicator of the
 * inspector folder): a box with a skin behind its content. It tells when it has been laid out and
 * when it shows or hides.
 */
open class TaskBuilder : LayoutContainer() {
    /**
     * Drawn behind the content, at the box's size.
     */
    var skin: DisplayObject = DisplayObjectContainer()
        set(value) {
            if (field === value) return
            if (field.parent === this) removeChild(field)
            field = value
            addChildAt(value, 0)
            invalidate()
        }

    val onLayoutChange: EventSignal<Event>
        get() = onAfterLayout

    val onShownChange = EventSignal<Any?>()

    /**
     * True while the view is visible and on a shown stage.
     */
    val isShown: Boolean
        get() = isContentVisible

    init {
        addChildAt(skin, 0)
    }

    override fun doLayout() {
        val s = skin
        if (s is StageAware) s.setSize(width, height) else DisplayUtil.setSizeOf(s, width, height)
    }

    override fun doContentVisible(v: Boolean) {
        onShownChange.dispatch(v)
    }
}
