package layout

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObject

/**
 * The paging of a view whose content lies in pages side by side (the moment inspector): the
 * page shown, and the content's x (position: 0 at the first page, -(pageWidth + pageGap) at the
 * second). While enabled and attached, a horizontal drag on the view moves the content with the
 * finger; on release it settles on the page nearest to where it was let go, at most pageStep
 * pages from where the drag began (mode 1 settles on pages; any other mode leaves the content
 * where it was let go). getFlags() is DRAGGING while a drag is under way, 0 at rest.
 */
class LayoutState {
    val onPositionChange = EventSignal<Any>()
    val onPageChange = EventSignal<Any>()
    val onStateChange: EventSignal<Any>
        get() = onPageChange
    val onChange = EventSignal<Any>()

    var enabled = false
        set(value) {
            field = value
            if (!value) endDrag()
        }

    var pageStep = 1
    var mode = 1

    private var view: DisplayObject? = null
    private var flags = 0
    private var pageCount = 1
    private var pageWidth = 0f
    private var pageGap = 0f
    private var page = 0
    private var position = 0f
    private var pressX = Float.NaN
    private var pressPosition = 0f
    private var pressPage = 0

    private val motionListener = EventListener<DisplayEvent> { e ->
        if (!enabled) return@EventListener
        when {
            e.isPress() -> {
                pressX = e.x
                pressPosition = position
                pressPage = page
            }
            e.isMove() && !pressX.isNaN() -> drag(e.x - pressX)
            e.isRelease() -> endDrag()
        }
    }

    fun getFlags(): Int = flags

    fun attach(view: DisplayObject) {
        if (this.view === view) return
        detach()
        this.view = view
        view.onMotion.add(motionListener)
    }

    fun detach() {
        view?.onMotion?.remove(motionListener)
        view = null
        pressX = Float.NaN
        flags = 0
    }

    fun release() {
        detach()
        enabled = false
    }

    fun dispose() {
        release()
        onPositionChange.clear()
        onPageChange.clear()
        onChange.clear()
    }

    fun setPageCount(value: Int) {
        pageCount = maxOf(1, value)
        if (page > pageCount - 1) setCurrentPage(pageCount - 1) else snap()
    }

    fun setPageWidth(value: Float) {
        pageWidth = value
        snap()
    }

    fun setPageGap(value: Float) {
        pageGap = value
        snap()
    }

    fun getPosition(): Float = position

    fun setPosition(value: Float) {
        if (position == value) return
        position = value
        onPositionChange.dispatch(null)
        onChange.dispatch(null)
    }

    fun setOffset(value: Float) = setPosition(value)

    fun getCurrentPage(): Int = page

    fun setCurrentPage(value: Int) {
        val p = value.coerceIn(0, pageCount - 1)
        if (page != p) {
            page = p
            onPageChange.dispatch(null)
            onChange.dispatch(null)
        }
        snap()
    }

    fun getPageIndex(): Int = getCurrentPage()

    fun setPageIndex(value: Int) = setCurrentPage(value)

    fun setInitialPageIndex(value: Int) = setCurrentPage(value)

    private fun pageSpan(): Float = pageWidth + pageGap

    private fun snap() {
        if (flags == 0 && mode == 1) setPosition(-page * pageSpan())
    }

    private fun drag(dx: Float) {
        if (flags == 0 && dx == 0f) return
        flags = DRAGGING
        val min = -(pageCount - 1) * pageSpan()
        setPosition((pressPosition + dx).coerceIn(minOf(min, 0f), 0f))
    }

    private fun endDrag() {
        pressX = Float.NaN
        if (flags == 0) return
        flags = 0
        val span = pageSpan()
        if (mode != 1 || span <= 0f) return
        // The nearest page, e.g. let go at -0.6 of a span from the first page: the second.
        val nearest = Math.round(-position / span)
        setCurrentPage(nearest.coerceIn(pressPage - pageStep, pressPage + pageStep))
    }

    companion object {
        const val DRAGGING = 1
    }
}
