/*
 * Describes a toggleable item's visibility, priority, enabled and important flags and an optional
 * label; the constructor overloads chain so each sets only the fields it is given.
 */
package app.state3

open class ToggleState(@JvmField var visible: Boolean) {

    @JvmField
    var priority: Int = 0
    @JvmField
    var enabled = true
    @JvmField
    var important = false
    @JvmField
    var label: CharSequence? = null

    constructor(visible: Boolean, label: String?) : this(visible) {
        this.label = label
    }

    constructor(visible: Boolean, priority: Int, label: String?) : this(visible, label) {
        this.priority = priority
    }

    constructor(visible: Boolean, label: String?, important: Boolean) : this(visible, label) {
        this.important = important
    }

    companion object {


        /**
         * ON and OFF are single shared mutable instances, so a field changed on one returned by of
         * changes for every holder.
         */
        @JvmField
        var ON = ToggleState(true)

        @JvmField
        var OFF = ToggleState(false)

        fun of(value: Boolean): ToggleState {
            return if (value) ToggleState.ON else ToggleState.OFF
        }
    }

}
