package input

import android.view.MotionEvent
import rs.lib.mp.pixi.DisplayEvent

/**
 * A touch of the GL view as a display event: its type is the action of the Android event (0 down,
 * 1 up, 2 move, 3 cancel, 5 and 6 a further pointer down and up); its arguments are the pointers.
 */
class TouchEvent(event: MotionEvent, time: Long) :
    DisplayEvent(event.actionMasked, event.x, event.y, time) {
    private val motion = event

    init {
        setNativeEvent(event)
    }

    /** The Android event (a copy that the view recycles once the stage has seen it). */
    @get:JvmName("nativeMotionEvent")
    val nativeEvent: MotionEvent
        get() = motion

    override fun getArgCount(): Int = motion.pointerCount

    override fun getTargetCount(): Int = motion.pointerCount

    /** x of pointer i */
    override fun getFloatArg(i: Int): Float = motion.getX(i)

    /** y of pointer i */
    override fun getFloatArgAt(i: Int): Float = motion.getY(i)

    /** id of pointer i */
    override fun getIntArg(i: Int): Int = motion.getPointerId(i)

    override fun getIntArgAt(i: Int): Int = motion.getPointerId(i)
}
