package app.seaside

import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3

/**
 * A boat crossing a channel of the seaside bay: its display object as an actor, with a signed speed that
 * sets its motion and the side it faces.
 */
class Boat(dob: DisplayObject) : Actor2d(dob) {

    /**
     * Speed along x per second; a negative speed moves and faces left.
     */
    var speed: Float
        get() = vx
        set(value) {
            vx = value
            direction = if (value < 0) 1 else 2
        }

    /**
     * The size follows the scale, so scrolling bounds cover the whole boat.
     */
    override var scale: Float
        get() = super.scale
        set(value) {
            super.scale = value
            val size = Point3()
            DisplayUtil.measureBounds(content, size)
            width = size.x * value
            height = size.y * value
        }
}
