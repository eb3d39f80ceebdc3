package app.state

import rs.lib.mp.event.EventListener
import suggestion.ItemSelection

/** Hears the presenter's answer to pairing the selected item, for the fragment that asked. */
class ItemPairListener(private val fragment: LocationSearchFragment, private val selection: ItemSelection) : EventListener<Any> {
    override fun onEvent(event: Any?) {}
}
