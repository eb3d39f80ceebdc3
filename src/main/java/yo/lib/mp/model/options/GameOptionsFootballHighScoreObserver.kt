/*
 * Delegate for the football high score that stores each Long assignment and then reports property,
 * old and new value to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GameOptionsFootballHighScoreObserver(initialValue: Long, val football: GameOptions.Football) :
    ObservableProperty<Long>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
        football.invalidateOnChange(property, oldValue, newValue)
    }
}
