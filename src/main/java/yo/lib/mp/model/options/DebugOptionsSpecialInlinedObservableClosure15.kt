/*
 * Delegate for an Int property of DebugOptions that stores each assignment and then hands
 * property, old and new value to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DebugOptionsSpecialInlinedObservableClosure15(initialValue: Int, val options: DebugOptions) :
    ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        options.invalidateOnChange(property, oldValue, newValue)
    }
}
