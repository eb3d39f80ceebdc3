package app.organizer

object ViewItemFactory {
    /**
     * An empty slot shown while the category's landscapes are not there yet.
     */
    fun createPlaceholder(category: String, id: String): LandscapeViewItem {
        val item = LandscapeViewItem(category, id)
        item.isPlaceholder = true
        // The flag ViewItemRepository.loadItems reloads an "author" category by, so the user's
        // landscapes take the slots.
        item.isPurchased = true
        item.showTitle = false
        return item
    }
}
