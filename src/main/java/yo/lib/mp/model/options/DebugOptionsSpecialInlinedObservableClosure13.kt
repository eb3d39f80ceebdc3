/*
 * Delegate for a String property of DebugOptions that stores each assignment and then passes
 * property, old and new value to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DebugOptionsSpecialInlinedObservableClosure13(it: String, val options: DebugOptions) :
    ObservableProperty<String>(it) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        options.invalidateOnChange(property, oldValue, newValue)
    }
}
