package app.state

import android.content.Intent
import rs.lib.mp.event.EventListener
import suggestion.ItemSelection
import yo.location.ui.mp.properties.LocationPropertiesActivity

/**
 * Hears the presenter's answer to pairing the selected item, for the fragment that asked: the
 * properties of that row's location open, and their result comes back to the fragment.
 */
class ItemPairListener(private val fragment: LocationSearchFragment, private val selection: ItemSelection) : EventListener<Any> {
    override fun onEvent(event: Any?) {
        if (event !== selection.item) return
        fragment.getPresenter().itemPairSignal.removeListener(this)
        val intent = Intent(fragment.requireContext(), LocationPropertiesActivity::class.java)
        intent.putExtra("extra_location_id", (selection.item as LocationListItem).getLocationId())
        fragment.startActivityForResult(intent, LocationSearchFragment.REQUEST_LOCATION_PROPERTIES)
    }
}
