/*
 * Holds the recently used landscapes from the "recent" provider and fills the "Recent" organizer
 * category from them. addCategories only adds an empty stub. fillCategory later copies landscapes
 * into it, so loadRecent must have run for the category to show anything. Selection for these
 * items is read from AuthorLandscapeRepository.selection, not from this object's own selection
 * field. Deletions and reloads patch landscapes and announce the change, with its index, through
 * changeEvent.
 */
package app.landscape.source

import app.core2.CrashReporter
import app.core2.nowMillis
import app.core2.writeLog
import i18n.Strings
import app.landscape5.LandscapeRepositoryFactory
import app.organizer.CategoryViewItem
import app.organizer.LandscapeItemState
import app.organizer.LandscapeViewItem as ViewItem
import app.params.LandscapeOrganizerParams
import app.util2.MiscHelper
import rs.lib.mp.event.EventSignal
import rs.lib.mp.task.ResultTask

object RecentLandscapeRepository : LandscapeRepository2 {
    /**
     * This is lateinit, so reading it before it is assigned throws. None of the methods here read
     * it.
     */
    lateinit var selection: LandscapeOrganizerParams
    private val provider by lazy { LandscapeRepositoryFactory.createRepository("recent") }
    /**
     * Replaced wholesale by loadRecent, and patched by deleteLandscape and removeLandscape.
     */
    val landscapes: MutableList<ViewItem> = ArrayList()
    val changeEvent = EventSignal<LandscapeItemState>()

    override fun addCategories(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val item = CategoryViewItem("recent", Strings.translate("Recent"))
        item.items.clear()
        item.stub = true
        list.add(item)
        return list
    }

    fun fillCategory(categoryViewItem: CategoryViewItem) {
        categoryViewItem.stub = false
        // The list is copied, so a later loadRecent does not change the items already placed in
        // the category.
        categoryViewItem.items = ArrayList(landscapes)
    }

    fun loadRecent(): MutableList<ViewItem> {
        val timer = nowMillis()
        val items: ArrayList<ViewItem> = ArrayList()
        // Unlike the author repository, no id index is kept here and no thread check is made.
        items.addAll(provider.loadItems())
        for (item in items) {
            prepareItem(item)
        }
        landscapes.clear()
        landscapes.addAll(items)
        CrashReporter.setInt("recentLandscapesCount", items.size)
        writeLog("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with ${items.size} items in ${nowMillis() - timer} ms")
        return items
    }

    private fun prepareItem(item: ViewItem) {
        // Every recent item is removable, regardless of read-only state.
        item.isRemovable = true
        item.setUpdating(false)
        item.isSelected = item.landscapeId == AuthorLandscapeRepository.selection.getSelectedLandscapeId()
    }

    fun deleteLandscape(landscapeItem: ViewItem, callback: (Boolean) -> Unit) {
        MiscHelper.flushCache()
        // Captured before deletion. It is -1 when the item is not in the list, and that value is
        // still dispatched on success.
        val index = landscapes.indexOf(landscapeItem)
        val task = RecentDeleteTask(landscapeItem).apply {
            // On success the item leaves landscapes before the removed event is sent. The callback
            // receives the result either way.
            onFinishSignal.addFunction {
                val deleted = result
                writeLog("ImportedLandscapeRepository", "deleteLandscape: $landscapeItem deleted $deleted")
                if (deleted) {
                    landscapes.remove(landscapeItem)
                    changeEvent.dispatch(LandscapeItemState.factory.removed(index, landscapeItem))
                }
                callback(deleted)
            }
        }
        task.start()
    }

    class RecentDeleteTask(private val landscape: ViewItem) : ResultTask<Boolean>() {
        override var result: Boolean = false

        override fun doRun() {
            result = provider.deleteItem(landscape)
        }
    }

    fun removeLandscape(item: ViewItem) {
        // Matches by landscapeId and returns quietly when the id is not found. Unlike
        // deleteLandscape, this does not flush the cache.
        val index = landscapes.indexOfFirst { it.landscapeId == item.landscapeId }
        if (index < 0) return
        // The fresh item takes the old slot, gets its flags reset and is announced as updated at
        // that index.
        provider.reloadItem(item) { freshItem ->
            landscapes[index] = freshItem
            prepareItem(freshItem)
            changeEvent.dispatch(LandscapeItemState.factory.updated(index, freshItem))
        }
    }

    fun isLandscapeAvailable(landscapeId: String): Boolean {
        // Checks the provider, not the loaded list.
        return provider.hasLandscape(landscapeId)
    }

    fun canDelete(item: ViewItem): Boolean {
        return provider.deleteItem(item)
    }
}
