/*
 * Delegates a Boolean option: after every write it calls invalidateOnChange, which compares old
 * and new and invalidates the options only on a difference.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GeneralOptionsSpecialInlinedObservableClosure7(initialValue: Boolean, private val options: GeneralOptions): ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        options.invalidateOnChange(property, oldValue, newValue)
    }
}
