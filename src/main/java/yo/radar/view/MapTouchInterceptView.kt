/*
 * Watches the touches that pass through to child views and turns a short press on a map tile into
 * a click, without taking the gesture away from the children. On ACTION_DOWN the caller's
 * tileHitTest decides whether to track the touch, and the start point is saved. A move past the
 * system touch slop drops the tracking. An ACTION_UP while still tracking sends the event to
 * clickSignal subscribers, which are cleared on detach.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import app.event.Signal
import app.logging.DebugLog
import rs.lib.mp.pixi.Point3

class MapTouchInterceptView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Decides on ACTION_DOWN whether a touch landed on a tile; while it is null no touch is
     * tracked and clickSignal never fires.
     */
    @JvmField
    var tileHitTest: ((event: MotionEvent) -> Boolean)? = null
    @JvmField
    var clickSignal: Signal<MotionEvent> = Signal()

    /**
     * True from a tile hit until a move past the slop; touchOrigin is non-null whenever this is
     * true.
     */
    private var interceptionActive: Boolean = false
    private var touchOrigin: Point3? = null
    private var touchSlop: Int = 0

    private fun initTouchSlop() {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    private fun resetInterceptionStatus() {
        DebugLog.verboseLog(TAG, "resetInterceptionStatus")
        interceptionActive = false
        touchOrigin = null
    }

    init {
        initTouchSlop()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clickSignal.removeAll()
    }

    // Watches touches for tile clicks but never intercepts them
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                val hitTest = tileHitTest
                if (hitTest != null) {
                    interceptionActive = hitTest(ev)
                    if (interceptionActive) {
                        touchOrigin = Point3(ev.x, ev.y)
                        DebugLog.verboseLog(TAG, "onInterceptTouchEvent: tile hit")
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!interceptionActive) return false
                // Cannot fail while tracking, because the DOWN branch sets touchOrigin whenever it
                // sets interceptionActive to true.
                val point = checkNotNull(touchOrigin)
                val dx = Math.abs(ev.x - point.x)
                val dy = Math.abs(ev.y - point.y)
                // Each axis is checked on its own: with a slop of 8 px, a drift of 10 px in x
                // alone cancels the click.
                if (dx >= touchSlop || dy >= touchSlop) {
                    DebugLog.verboseLog(TAG, "onTouch: tile touch cancel")
                    resetInterceptionStatus()
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!interceptionActive) return false
                DebugLog.verboseLog(TAG, "onTouch: tile click performed")
                clickSignal.dispatch(ev)
            }
        }
        // Returning false keeps every event flowing to the children, so the map still pans and
        // zooms normally.
        return false
    }

    companion object {
        private const val TAG = "YoRadar::MapTouchInterceptView"
    }
}
