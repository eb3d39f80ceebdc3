package tween

import animation.FloatTween
import animation.PropertyAccessor
import rs.lib.mp.pixi.DisplayObject

/** Tweens of display objects' properties. */
object Tweens {
    /** A tween of the display object's y. */
    @JvmStatic
    fun createYTween(dob: DisplayObject): FloatTween = FloatTween.create(dob, object : PropertyAccessor<DisplayObject, Float>("y") {
        override fun get(ob: DisplayObject): Float = ob.y

        override fun set(ob: DisplayObject, value: Float) {
            ob.y = value
        }
    })
}
