/*
 * Turns motion events on a container into taps. attach subscribes a listener to the container's
 * onMotion, and every event then passes through onMotion. onMotion remembers the down point, marks
 * the gesture as moved when a move event reports isDone, and on up calls the handler only if no
 * such move was seen. detach removes the subscription again.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.RsMotionEvent

class TapListener() {
    private lateinit var target: DisplayObjectContainer
    private lateinit var handler: TapHandler
    private var downPoint: Point3? = null
    private var moved: Boolean = false
    private var added: Boolean = false
    var consumeTap: Boolean = true

    abstract class TapHandler() {
        abstract fun handle(event: RsMotionEvent)
    }

    private fun fireTap(event: RsMotionEvent) {
        handler.handle(event)
    }

    fun isAttached(): Boolean = added

    private val motionListener = object : EventListener<RsMotionEvent> {
        override fun onEvent(event: RsMotionEvent) {
            onMotion(event)
        }
    }

    private fun onMotion(event: RsMotionEvent) {
        // flagJ is set on every event and is cleared only for an up that fires a tap while
        // consumeTap is true.
        event.flagJ = true
        when (event.getType2()) {
            // down
            0 -> {
                downPoint = Point3(event.x, event.y)
                moved = false
            }
            // up
            1 -> {
                downPoint = null
                if (!moved) {
                    if (consumeTap) {
                        event.flagJ = false
                    }
                    fireTap(event)
                }
            }
            // move
            2 -> {
                // Only moves where isDone is true cancel the tap; other move events leave moved
                // false.
                if (event.isDone()) {
                    moved = true
                }
            }
        }
    }

    fun attach(dob: DisplayObjectContainer, handler: TapHandler) {
        this.target = dob
        dob.onMotion.add(motionListener)
        this.handler = handler
        // isAttached reports this flag, and detach checks it before unsubscribing.
        added = true
    }

    /**
     * added is cleared after this, so a second detach throws.
     */
    fun detach() {
        if (!added) throw RuntimeException("TapListener is not added yet")
        target.onMotion.remove(motionListener)
        added = false
    }
}
