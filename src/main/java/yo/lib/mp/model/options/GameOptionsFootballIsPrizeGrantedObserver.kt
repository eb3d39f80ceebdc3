/*
 * Delegate for the football prize flag that stores each Boolean assignment and then reports
 * property, old and new value to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GameOptionsFootballIsPrizeGrantedObserver(it: Boolean, val football: GameOptions.Football) :
    ObservableProperty<Boolean>(it) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        football.invalidateOnChange(property, oldValue, newValue)
    }
}
