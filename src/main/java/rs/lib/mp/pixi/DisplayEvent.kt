/*
 * Base class for pointer-style display events carrying a type code, a position and a timestamp.
 * Listeners set the handled or cancelled flags to stop further processing, and isDone reports
 * either. Subclasses supply indexed float and int arguments and a target count, while the is*
 * helpers sort the type code into press, move and release groups.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.Event

abstract class DisplayEvent(private val typeCode: Int, @JvmField val x: Float, @JvmField val y: Float, private val timestamp: Long) : Event("RsEvent") {
    /**
     * Lateinit: getNativeEvent throws UninitializedPropertyAccessException if setNativeEvent was
     * never called.
     */
    private lateinit var nativeEvent: Any
    @JvmField
    var currentTarget: DisplayObject? = null

    private var targetPoint: Point3? = null

    /** Set by a tap listener on every event it sees; cleared on an up that it took as its tap. */
    @JvmField
    var flagJ = false
    private var handled = false
    private var cancelled = false


    fun getType2(): Int {
        return typeCode
    }

    fun getX(): Float {
        return x
    }

    fun getY(): Float {
        return y
    }

    fun getNativeEvent(): Any {
        return nativeEvent
    }

    fun setTarget2(target: Point3?) {
        this.targetPoint = target
    }

    /** The type code, e.g. 3 for a release that ends the press without a tap. */
    val action: Int
        get() = typeCode

    fun setHandled(handled: Boolean) {
        this.handled = handled
    }

    fun setNativeEvent(nativeEvent: Any) {
        this.nativeEvent = nativeEvent
    }

    fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    abstract fun getArgCount(): Int

    abstract fun getFloatArg(i: Int): Float

    abstract fun getIntArg(i: Int): Int

    abstract fun getFloatArgAt(i: Int): Float

    abstract fun getIntArgAt(i: Int): Int

    abstract fun getTargetCount(): Int

    /**
     * Codes 0 and 5 count as presses; a code outside 0, 1, 2, 3, 5 and 6 matches none of these
     * helpers.
     */
    fun isPress(): Boolean {
        return typeCode == 0 || typeCode == 5
    }

    /**
     * Setting handled back to false leaves a cancelled event done.
     */
    fun isDone(): Boolean {
        return handled || cancelled
    }

    fun isHandled(): Boolean {
        return handled
    }

    fun isMove(): Boolean {
        return typeCode == 2
    }

    fun isRelease(): Boolean {
        return typeCode == 1 || typeCode == 3 || typeCode == 6
    }

    fun isCancelled(): Boolean {
        return cancelled
    }

}
