package layout

import rs.lib.mp.event.EventSignal

/**
 * A line on the stage (a y in stage coordinates) that a view should not pass, such as the top of
 * the time bar; -1 when there is none. changeSignal tells of a new value.
 */
class Limit {
    val changeSignal: EventSignal<Any>? = EventSignal()

    var value = -1
        set(value) {
            if (field == value) return
            field = value
            changeSignal?.dispatch(null)
        }
}
