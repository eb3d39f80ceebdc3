/*
 * Delegate for a Boolean property of DebugOptions that stores each assignment and then passes
 * property, old and new value to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DebugOptionsSpecialInlinedObservableClosure7(it: Boolean, val options: DebugOptions) :
    ObservableProperty<Boolean>(it) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        options.invalidateOnChange(property, oldValue, newValue)
    }
}
