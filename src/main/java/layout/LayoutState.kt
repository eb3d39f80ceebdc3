package layout

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.LayoutBox

/**
 * The layout work that a view has pending: while enabled and attached, RESIZED is set when the
 * view changes size and cleared when it has been laid out again. A view with flags set is not yet
 * where its layout will put it, so animations that read its place wait for it.
 */
class LayoutState {
    private var box: LayoutBox? = null
    private var flags = 0

    var enabled = false
        set(value) {
            field = value
            if (!value) flags = 0
        }

    private val resizeListener = EventListener<Any> {
        if (enabled) flags = flags or RESIZED
    }

    private val layoutListener = EventListener<Event> {
        flags = 0
    }

    fun getFlags(): Int = flags

    fun attach(box: LayoutBox) {
        if (this.box === box) return
        detach()
        this.box = box
        box.onResize.add(resizeListener)
        box.onAfterLayout.add(layoutListener)
    }

    fun detach() {
        val b = box ?: return
        b.onResize.remove(resizeListener)
        b.onAfterLayout.remove(layoutListener)
        box = null
        flags = 0
    }

    fun release() {
        detach()
        enabled = false
    }

    companion object {
        const val RESIZED = 1
    }
}
