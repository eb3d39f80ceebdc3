package geom

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Rectangle

/**
 * Makes a hit rectangle that covers a display object, from its measured size.
 */
object HitRectFactory {
    fun createHitRect(dob: DisplayObject): Rectangle {
        val size = Point3()
        DisplayUtil.measureBounds(dob, size)
        return Rectangle(0f, 0f, size.x, size.y)
    }
}
