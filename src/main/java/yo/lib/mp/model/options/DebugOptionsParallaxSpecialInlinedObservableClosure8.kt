/*
 * Delegate for a Float property of DebugOptions.Parallax that hands each assignment, with old and
 * new value, to the parallax node's invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DebugOptionsParallaxSpecialInlinedObservableClosure8(it: Float, val parallax: DebugOptions.Parallax) :
    ObservableProperty<Float>(it) {
    override fun afterChange(property: KProperty<*>, oldValue: Float, newValue: Float) {
        parallax.invalidateOnChange(property, oldValue, newValue)
    }
}
