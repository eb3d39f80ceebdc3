package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayEvent

/**
 * Pans the host's landscape view by dragging: a move after a press shifts the view by the
 * pointer's way, unless the view is locked or panning is off.
 */
class TouchController(private val host: LandscapeHost) {
    private var lastX = Float.NaN
    private var lastY = Float.NaN

    /**
     * Dispatched when a drag starts or ends transforming the view.
     */
    val transformingChange = EventSignal<Any?>()

    /** Dispatched when a press is released without a drag; a listener may mark it consumed. */
    val onTap = EventSignal<Event>()
    private var transforming = false

    fun isTransforming() = transforming

    private fun setTransforming(value: Boolean) {
        if (transforming == value) return
        transforming = value
        transformingChange.dispatch(value)
    }

    private val motionListener = EventListener<DisplayEvent> { e -> onMotion(e) }

    private fun onMotion(e: DisplayEvent) {
        when (e.getType2()) {
            0 -> {
                lastX = e.x
                lastY = e.y
            }
            1 -> {
                if (!transforming && !lastX.isNaN()) onTap.dispatch(e)
                lastX = Float.NaN
                lastY = Float.NaN
                setTransforming(false)
            }
            2 -> {
                if (lastX.isNaN()) return
                val view = host.getLandscape().getView()
                if (view != null && view.isAttached && view.isPanEnabled && !view.isLocked) {
                    setTransforming(true)
                    view.panBy(e.x - lastX, e.y - lastY)
                }
                lastX = e.x
                lastY = e.y
            }
        }
    }

    fun start() {
        host.isInteractive = true
        host.onMotion.addListener(motionListener)
    }

    fun stop() {
        host.onMotion.removeListener(motionListener)
    }
}
