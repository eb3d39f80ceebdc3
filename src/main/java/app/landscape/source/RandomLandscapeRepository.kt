/*
 * Builds a "Random" category with one "#random" item whose thumbnail shows the photo chosen by the
 * random controller; updateThumbnail later refreshes that thumbnail in the category addCategories
 * produced.
 */
package app.landscape.source

import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer

class RandomLandscapeRepository : LandscapeRepository2 {
    var randomEnabled: Boolean = false

    override fun addCategories(list: MutableList<CategoryViewItem>): List<CategoryViewItem> {
        val category = CategoryViewItem("random", Strings.localize("Random"))
        if (randomEnabled) {
            category.isNew = true
        }

        val item = LandscapeViewItem("random", "#random")
        item.thumbnailUrl = resolveThumbnailUrl()

        category.items = arrayListOf(item)
        // Returns a new list with the category appended, leaving the passed list unchanged.
        return list + category
    }

    private fun resolveThumbnailUrl(): String? {
        val id = currentRandomId()
        // With no id, the thumbnail is null.
        return if (id != null) LandscapeServer.resolvePhotoThumbnailUrl(LandscapeServer.getShortId(id)) else null
    }

    fun currentRandomId(): String? {
        val controller = YoModel.landscapeManager.randomController
        val currentId = controller.currentId
        val nextId = controller.nextId
        // Uses the next id once the current one has expired and a next id exists; otherwise it
        // uses the current id, which may be null.
        return if (controller.isCurrentExpired() && nextId != null) nextId else currentId
    }

    fun updateThumbnail(categoryViewItem: CategoryViewItem) {
        val thumbnailUrl = resolveThumbnailUrl()
        // Assumes the single item sits at index 0, where addCategories places it.
        categoryViewItem.items[0].thumbnailUrl = thumbnailUrl
    }
}
