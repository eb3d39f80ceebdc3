package suggestion

import app.event.Signal
import app.state.StateFlags

/** What the user does with the rows of the suggestion list. */
class SearchItemCallback {
    val itemSelected = Signal<StateFlags>()
    val itemPair = Signal<ItemSelection>()
    val itemHover = Signal<StateFlags>()
    val itemRemove = Signal<StateFlags>()

    fun clear() {
        itemSelected.removeAll()
        itemPair.removeAll()
        itemHover.removeAll()
        itemRemove.removeAll()
    }
}
