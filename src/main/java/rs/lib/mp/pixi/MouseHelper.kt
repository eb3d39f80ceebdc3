package rs.lib.mp.pixi

/**
 * Hit testing of the stage's pointer events. A press goes to the top-most visible, interactive
 * object under the point that wants it; moves and the release then go to that object, wherever
 * the pointer is, until the release. Events with no pressed object go to the object under the
 * point. Each event then goes on to the receiver's interactive ancestors below the stage, in turn.
 * isHit tells each receiver whether the pointer is over it.
 */
class MouseHelper(private val stage: PixiStage) {
    private var pressed: DisplayObject? = null
    private val point = Point3()

    fun handleEvent(e: DisplayEvent, time: Long) {
        val captured = pressed
        if (captured != null && !e.isPress()) {
            if (e.isRelease()) pressed = null
            if (!captured.isDisposed) {
                captured.isHit = covers(captured, e.x, e.y)
                deliver(captured, e)
            }
            return
        }
        val target = findTarget(stage, e.x, e.y) ?: return
        if (e.isPress()) pressed = target
        target.isHit = true
        deliver(target, e)
    }

    private fun hits(dob: DisplayObject, x: Float, y: Float): Boolean {
        point.x = x
        point.y = y
        dob.globalToLocal(point, point)
        return dob.hitTest(point.x, point.y)
    }

    /** The top-most object under the global point (x, y) that takes pointer events, or null. */
    fun findTarget(dob: DisplayObject, x: Float, y: Float): DisplayObject? {
        if (!dob.isVisible) return null
        if (dob is DisplayObjectContainer) {
            val children = dob.children
            for (i in children.indices.reversed()) {
                val hit = findTarget(children[i], x, y)
                if (hit != null) return hit
            }
        }
        if (dob === stage || !dob.isInteractive) return null
        return if (covers(dob, x, y)) dob else null
    }

    /** Whether the point is on the object or, where it has no hit area of its own, on a visible child. */
    private fun covers(dob: DisplayObject, x: Float, y: Float): Boolean {
        if (dob.wantHitTest()) return hits(dob, x, y)
        return dob is DisplayObjectContainer && dob.children.any { it.isVisible && covers(it, x, y) }
    }

    private fun deliver(target: DisplayObject, e: DisplayEvent) {
        e.currentTarget = target
        target.motion(e)
        var dob = target.parent
        while (dob != null && dob !== stage) {
            if (dob.isInteractive) {
                dob.isHit = covers(dob, e.x, e.y)
                e.currentTarget = dob
                dob.motion(e)
            }
            dob = dob.parent
        }
    }
}
