package app.registry

import app.organizer.LandscapeViewItem

/**
 * The landscape items a card changed, kept by landscape id.
 */
object ItemRegistry {
    private val items = HashMap<String, LandscapeViewItem>()

    fun register(item: LandscapeViewItem) {
        items[item.landscapeId] = item
    }
}
