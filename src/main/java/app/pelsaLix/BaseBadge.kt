package app.pelsaLix

import layout.LayoutContainer
import rs.lib.mp.event.EventSignal

/**
 * A badge of the HUD's BadgeBar (holiday, egg hunt, football). It tells the bar through dispatcher
 * (a BadgeEvent) when it turns enabled or not; the bar shows it only while isEnabled(). A badge
 * is enabled while its event is active, unless it says otherwise. Its touch area is at least
 * minTouchWidth x minTouchHeight, centred on it; minWidth x minHeight is the least size it asks
 * for.
 */
abstract class BaseBadge : LayoutContainer() {
    val dispatcher = EventSignal<Any>()
    var minWidth = 0f
    var minHeight = 0f
    var minTouchWidth = 0f
    var minTouchHeight = 0f

    init {
        // Sized from the start, so that its first validation lays it out at its own size.
        setSize(0f, 0f)
    }

    open fun start() {
    }

    open fun isEventActive(): Boolean = false

    open fun isActive(): Boolean = isEventActive()

    open fun isEnabled(): Boolean = isActive()

    override fun hitTest(x: Float, y: Float): Boolean {
        val dx = maxOf(0f, (minTouchWidth - width) / 2)
        val dy = maxOf(0f, (minTouchHeight - height) / 2)
        return x >= -dx && x <= width + dx && y >= -dy && y <= height + dy
    }

    override fun setSize(newWidth: Float, newHeight: Float) {
        super.setSize(maxOf(newWidth, minWidth), maxOf(newHeight, minHeight))
    }

    override fun doDispose() {
        dispatcher.removeAll()
        super.doDispose()
    }
}
