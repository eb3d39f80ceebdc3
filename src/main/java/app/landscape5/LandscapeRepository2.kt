package app.landscape5

import app.organizer.LandscapeViewItem

/**
 * Landscape files of one organizer category (author's or imported landscapes), kept either as
 * plain files or as documents.
 */
abstract class LandscapeRepository2 {
    abstract fun isAvailable(): Boolean

    abstract fun containsLandscape(landscapeId: String): Boolean

    /**
     * Lists the category's landscape files, newest first, without reading their manifests.
     */
    abstract fun loadViewItems(): List<LandscapeViewItem>

    /**
     * Reads the item's manifest in the background and calls back with a filled copy of the item.
     */
    abstract fun loadViewItemInfoAsync(item: LandscapeViewItem, callback: (LandscapeViewItem) -> Unit)

    abstract fun deleteLandscape(landscapeItem: LandscapeViewItem): Boolean

    fun isAccessible(): Boolean = isAvailable()

    fun hasLandscape(landscapeId: String): Boolean = containsLandscape(landscapeId)

    fun loadItems(): List<LandscapeViewItem> = loadViewItems()

    fun reloadItem(item: LandscapeViewItem, callback: (LandscapeViewItem) -> Unit) = loadViewItemInfoAsync(item, callback)

    fun deleteItem(item: LandscapeViewItem): Boolean = deleteLandscape(item)
}
