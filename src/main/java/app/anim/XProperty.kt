/*
 * Builds a tween of a display object's x; because x is a Float, FloatTween interpolates it as a
 * float and not with its Long or Int evaluators.
 */
package app.anim

import animation.FloatTween
import animation.PropertyAccessor
import rs.lib.mp.pixi.DisplayObject

/** A tween of the display object's x. */
fun xProperty(dob: DisplayObject): FloatTween = FloatTween.create(dob, object : PropertyAccessor<DisplayObject, Float>("x") {
    override fun get(ob: DisplayObject): Float = ob.x

    override fun set(ob: DisplayObject, value: Float) {
        ob.x = value
    }
})
