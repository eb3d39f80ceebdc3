/*
 * Builds a tween that reads and writes a display object's alpha through a PropertyAccessor; the
 * duration and target value are then set on the returned tween.
 */
package app.anim

import animation.FloatTween
import animation.PropertyAccessor
import animation.Tween
import rs.lib.mp.pixi.DisplayObject

/** A tween of the display object's alpha. */
fun alphaProperty(dob: DisplayObject): Tween = FloatTween.create(dob, object : PropertyAccessor<DisplayObject, Float>("alpha") {
    override fun get(ob: DisplayObject): Float = ob.alpha

    override fun set(ob: DisplayObject, value: Float) {
        ob.alpha = value
    }
})
