/*
 * Keeps an in-memory list and id index of the user's own landscapes from the "author" provider,
 * and turns them into the "author" organizer category. addCategories adds an early version of that
 * category: a default one when the provider is inaccessible, a one-landscape preview when the
 * selected landscape has a manifest, otherwise an empty stub. loadLandscapes rebuilds the shared
 * landscapes list and landscapeById index. fillCategory, findLandscape and the delete and reload
 * methods then read or patch that state. Deletions and reloads report the item's list index
 * through changeEvent so listeners can update a single row.
 */
package app.landscape.source

import app.core2.Config
import app.core2.CrashReporter
import app.core2.nowMillis
import app.core2.writeLog
import i18n.Strings
import app.landscape5.FileLandscapeRepository
import app.landscape5.LandscapeRepositoryFactory
import app.organizer.CategoryViewItem
import app.organizer.LandscapeItemState
import app.organizer.LandscapeViewItem as ViewItem
import app.organizer.ViewItemFactory
import app.params.LandscapeOrganizerParams
import app.state2.StorageSettings
import app.util2.MiscHelper
import rs.lib.mp.event.EventSignal
import rs.lib.mp.task.ResultTask
import yo.lib.mp.model.landscape.LandscapeInfoCollection

object AuthorLandscapeRepository: LandscapeRepository2 {
    /**
     * Carries removed or updated states, each with the item's position in landscapes when the
     * change was made.
     */
    val changeEvent = EventSignal<LandscapeItemState>()
    /**
     * Supplies the selected landscape id and the readOnly flag. RecentLandscapeRepository also
     * reads this field to mark its own items selected.
     */
    var selection = LandscapeOrganizerParams()
    /**
     * Created lazily, so the factory is not called until some method first touches the provider.
     */
    private val provider by lazy { LandscapeRepositoryFactory.createRepository("author") }
    /**
     * Written only by prepareItem and cleared at the start of loadLandscapes. deleteLandscape
     * removes entries from it.
     */
    private val landscapeById: MutableMap<String, ViewItem> = HashMap()
    private val landscapes: MutableList<ViewItem> = ArrayList()

    override fun addCategories(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        // Accessibility is checked first, so an inaccessible provider gets the default category
        // whatever the selection is.
        val item = if (provider.isAccessible()) {
            if (isLandscapeReady(selection.getSelectedLandscapeId())) {
                createLandscapeCategory()
            } else createEmptyCategory()
        } else {
            createDefaultCategory()
        }
        list.add(item)
        return list
    }

    private fun createDefaultCategory(): CategoryViewItem {
        return CategoryViewItem("author", Strings.translate("My landscapes")).apply {
            enabled = true
            showAdd = true
            showRestore = true
            showMore = false
            showLink = false
        }
    }

    private fun createEmptyCategory(): CategoryViewItem {
        return CategoryViewItem("author", Strings.translate("My landscapes")).apply {
            // Only stub is set here. The other flags keep their CategoryViewItem defaults until
            // fillCategory sets them.
            stub = true
        }
    }

    private fun createLandscapeCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", Strings.translate("My landscapes"))
        category.enabled = true
        category.showAdd = false
        category.showRestore = false
        category.showMore = false

        category.items = ArrayList()
        // This method is reached only after isLandscapeReady passed for this id, so both lookups
        // are expected to succeed. A throw here means the selection or collection changed in
        // between.
        val landscapeId = selection.getSelectedLandscapeId() ?: throw IllegalStateException("Required value was null.")
        val landscapeInfo = LandscapeInfoCollection.get(landscapeId) ?: throw IllegalStateException("Required value was null.")
        category.items.add(FileLandscapeRepository.createViewItem("author", landscapeInfo))

        // Two placeholders, keyed "0" and "1", follow the selected landscape, giving three items
        // in total.
        for (i in 0..1) {
            category.items.add(ViewItemFactory.createPlaceholder("author", i.toString()))
        }
        return category
    }

    fun fillCategory(categoryViewItem: CategoryViewItem) {
        categoryViewItem.enabled = true
        categoryViewItem.stub = false
        val items = landscapes
        // The list is copied, but the item objects are shared, so marking one selected below also
        // changes it in landscapes.
        categoryViewItem.items = ArrayList(items)
        // The link is shown only when at least one landscape has been loaded.
        categoryViewItem.showLink = !items.isEmpty()
        categoryViewItem.showRestore = true
        categoryViewItem.showAdd = true
        if (selection.readOnly) {
            categoryViewItem.showAdd = false
            categoryViewItem.showLink = false
            categoryViewItem.showRestore = false
        }

        // Restore is hidden when storage settings are disabled while the provider is accessible.
        if (!StorageSettings.isEnabled() && provider.isAccessible()) {
            categoryViewItem.showRestore = false
        }

        if (selection.getSelectedLandscapeId() != null) {
            // Only the matching item is set to selected. Earlier selections are not cleared here;
            // prepareItem resets them on each load.
            val item = items.firstOrNull { it.landscapeId == selection.getSelectedLandscapeId() }
            if (item != null) {
                item.isSelected = true
            }
        }

        // These lines fix the final flags: add is shown unless the selection is read-only, and in
        // that case add, link and restore are all hidden.
        categoryViewItem.showAdd = true
        if (selection.readOnly) {
            categoryViewItem.showAdd = false
            categoryViewItem.showLink = false
            categoryViewItem.showRestore = false
        }
    }

    /**
     * Returns the item recorded by the last load or reload, or null for an unknown id. The cache
     * is flushed before every lookup.
     */
    fun findLandscape(landscapeId: String): ViewItem? {
        MiscHelper.flushCache()

        val index = landscapeById.get(landscapeId)
        if (index != null) {
            return index
        }
        return null
    }

    /**
     * Replaces the whole in-memory set with the provider's current items and returns the new list.
     * The timer only feeds the log line.
     */
    fun loadLandscapes(): MutableList<ViewItem> {
        MiscHelper.checkNotWorkerThread()
        val timer = nowMillis()
        val items: ArrayList<ViewItem> = ArrayList()
        items.addAll(provider.loadItems())
        // The index is cleared before prepareItem fills it again, so ids from an earlier load that
        // are now gone stop resolving.
        landscapeById.clear()
        for (item in items) {
            prepareItem(item)
        }
        CrashReporter.setInt("authorLandscapesCount", items.size);
        landscapes.clear()
        landscapes.addAll(items)
        writeLog("AuthorLandscapeRepository", "loadInfoAndViewItems: finished with ${items.size} items in ${nowMillis() - timer} ms")
        return items
    }

    /**
     * Resets per-load view state. An item is removable unless read-only, shows its title only when
     * Config.vibrationEnabled is set and the title is non-empty, and is selected when its id
     * equals the selection. The item is then indexed by id.
     */
    private fun prepareItem(item: ViewItem) {
        item.setUpdating(false)
        item.isRemovable = !item.isReadOnly
        item.showTitle = Config.vibrationEnabled && !item.title.isNullOrEmpty()
        item.isSelected = item.landscapeId == selection.getSelectedLandscapeId()
        landscapeById[item.landscapeId] = item
    }

    /**
     * A landscape is ready only when an id is given, the provider has it, and its
     * LandscapeInfoCollection entry has a manifest. A missing entry or a null hasManifest gives
     * false.
     */
    private fun isLandscapeReady(landscapeId: String?): Boolean {
        if (landscapeId == null) return false
        if (!isLandscapeAvailable(landscapeId)) return false
        val landscapeInfo = LandscapeInfoCollection.get(landscapeId)
        return landscapeInfo?.hasManifest ?: false
    }

    fun deleteLandscape(landscapeItem: ViewItem, callback: (Boolean) -> Unit) {
        MiscHelper.flushCache()
        // Taken before the task starts, so the removed event carries the position the item had at
        // call time. The value is -1 when the item is absent.
        val index = landscapes.indexOf(landscapeItem)
        val task = DeleteLandscapeTask(landscapeItem).apply {
            // On success the item leaves both the index and the list before listeners are
            // notified. The callback receives the result whether or not the deletion succeeded.
            onFinishSignal.addOnceFunction {
                val deleted = result
                writeLog("AuthorLandscapeRepository", "deleteLandscape: $landscapeItem deleted $deleted")
                if (deleted) {
                    landscapeById.remove(landscapeItem.landscapeId)
                    landscapes.remove(landscapeItem)
                    changeEvent.dispatch(LandscapeItemState.factory.removed(index, landscapeItem))
                }
                callback(deleted)
            }
        }
        task.start()
    }

    /**
     * Runs the provider deletion inside the task. The result stays false unless deleteItem returns
     * true.
     */
    class DeleteLandscapeTask(private val landscape: ViewItem) : ResultTask<Boolean>() {
        override var result: Boolean = false

        override fun doRun() {
            result = provider.deleteItem(landscape)
        }
    }

    fun removeLandscape(item: ViewItem) {
        MiscHelper.flushCache()
        // Matches by landscapeId rather than by identity, and does nothing when the id is not in
        // the list.
        val index = landscapes.indexOfFirst { it.landscapeId == item.landscapeId }
        if (index < 0) return
        // The reloaded item takes the old slot and is prepared, which also indexes it again by id.
        // It is then announced as updated at the same index.
        provider.reloadItem(item) { freshItem ->
            landscapes[index] = freshItem
            prepareItem(freshItem)
            changeEvent.dispatch(LandscapeItemState.factory.updated(index, freshItem))
        }
    }

    fun isLandscapeAvailable(landscapeId: String): Boolean {
        // Asks the provider directly, without consulting the loaded list.
        return provider.hasLandscape(landscapeId)
    }

    fun canDelete(item: ViewItem): Boolean {
        return provider.deleteItem(item)
    }

}
