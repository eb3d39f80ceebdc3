/*
 * Builds the category list for the new-landscapes guide from the showcase repository. It also
 * records which groups and landscapes must be marked as notified once the guide completes.
 * loadShowcase fills categories, at once if the showcase is loaded, otherwise after the repository
 * finishes reading its database. composeItemList makes each new, unnotified group with landscapes
 * its own category. It gathers new, unnotified landscapes of other groups into a leading "newww"
 * category and keeps all of them as pending. onGuideFinish, unless cancelled, clears the
 * pending-notification setting and flushes those items, marking landscape infos and groups as
 * notified.
 */
package app.onboarding

import androidx.lifecycle.ViewModel
import app.landscape.source.ShowcaseViewItemRepository
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import log.Logger
import i18n.Strings
import core.AppHolder
import rs.lib.mp.event.ObservableValue
import util.Callback
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.options.GeneralSettings

class NewLandscapeViewModel : ViewModel() {
    /**
     * Null until loadShowcase has composed a list; observers then receive the category list.
     */
    @JvmField
    val categories = ObservableValue<List<CategoryViewItem>?>(null)
    /**
     * Set by onLandscapeSelected to publish the landscape the user picked.
     */
    @JvmField
    val landscapeEvent = ObservableValue<LandscapeViewItem?>(null)

    /**
     * Groups and landscapes to mark as notified once the guide finishes.
     */
    private var pendingItems: PendingItems? = null

    companion object {
        /**
         * Creates one item per landscape model, in model order, each tagged with the given
         * category id.
         */
        private fun buildLandscapeItems(
            categoryId: String,
            models: List<ShowcaseLandscapeModel>,
        ) = mutableListOf<LandscapeViewItem>().apply {
            for (landscapeModel in models) {
                add(ShowcaseViewItemRepository.createLandscapeItem(categoryId, landscapeModel))
            }
        }
    }

    /**
     * Sets isNotified on each group whose id is found in the current showcase model, then writes
     * the showcase asynchronously. Groups whose id is not found there are left unchanged.
     */
    private fun updateGroups(groups: List<GroupModel>) {
        if (groups.isEmpty()) return
        var millis = System.currentTimeMillis()
        val showcase = YoModel.showcaseRepo
        val showcaseModel = showcase.showcaseModel
        for (group in groups) {
            // The index only serves as a found flag; -1 means no group in the model has this id.
            var index = -1
            for (i in showcaseModel.groups.indices) {
                if (showcaseModel.groups[i].groupId == group.groupId) {
                    index = i
                    break
                }
            }
            if (index != -1) {
                group.localModel.isNotified = true
            }
        }

        millis = System.currentTimeMillis() - millis
        Logger.info("NewLandscapeViewModel", "updateGroups: items %d in %d ms", groups.size, millis)
        // Written once after the loop, even when no group matched.
        showcase.writeAsync()
    }

    /**
     * Marks each landscape's info as notified and applies it one by one; landscapes with no info
     * are skipped.
     */
    private fun updateLandscapeInfos(list: List<LandscapeViewItem>) {
        if (list.isEmpty()) return
        var millis = System.currentTimeMillis()
        for (item in list) {
            var info = LandscapeInfoCollection.get(item.landscapeId)
            if (info == null) continue
            info.isNotified = true
            info.apply()
        }
        millis = System.currentTimeMillis() - millis
        Logger.info("NewLandscapeViewModel", "updateLandscapeInfos: items %d in %d ms", list.size, millis)
    }

    /**
     * Add to the new lists.
     */
    private fun addPending(
        itemsToUpdate: PendingItems,
        newItems: MutableList<LandscapeViewItem>,
        item: LandscapeViewItem,
    ) {
        // An item already pending, by equals, is added to neither list, so a duplicate landscape
        // appears once in the "newww" category.
        if (itemsToUpdate.landscapes.contains(item)) return

        newItems.add(item)
        itemsToUpdate.landscapes.add(item)
    }

    /**
     * Collect 'new' landscapes associated with this group
     */
    private fun collectNewLandscapes(
        group: GroupModel,
        onItem: Callback<LandscapeViewItem>,
    ) {
        //now check if we have new landscapes to notify for
        for (model in group.serverModel.landscapes) {
            // The server id is resolved with resolveFenneRenUrl before lookup; landscapes without
            // info are skipped.
            val landscapeId = LandscapeServer.resolveFenneRenUrl(model.id.toString())
            val info = LandscapeInfoCollection.get(landscapeId) ?: continue
            // Only landscapes that are new and not yet notified are passed on.
            if (!info.isNew || info.isNotified) continue
            // Tagged with the "newww" category id because these items go into the shared new
            // category.
            val item = ShowcaseViewItemRepository.createLandscapeItem("newww", model)
            onItem.call(item)
        }
    }


    /**
     * Flushes landscapes first, then groups, and clears the field, so a second call does nothing
     * until composeItemList stores new items.
     */
    private fun flushPending() {
        pendingItems?.let {
            updateLandscapeInfos(it.landscapes)
            updateGroups(it.groups)
            pendingItems = null
        }
    }

    /**
     * Builds the category list: new, not yet notified groups become categories of their own,
     * new landscapes of the other groups are collected in the 'new' category.
     */
    fun composeItemList(): List<CategoryViewItem> {
        var millis = System.currentTimeMillis()

        val list = mutableListOf<CategoryViewItem>()

        // The id "newww" is what getFirstLandscapeId checks to skip this category.
        var newCategory = CategoryViewItem(
            "newww",
            Strings.translate("Landscapes")
        )
        newCategory.items = mutableListOf()
        val showcase = YoModel.showcaseRepo
        val showcaseModel = showcase.showcaseModel

        /**
         * Groups and landscapes to mark as notified when the guide finishes.
         */
        val pendingItems = PendingItems()
        Logger.info("NewLandscapeViewModel", "composeItemList: processing %d groups", showcaseModel.groups.size)

        for (group in showcaseModel.groups) {
            val localModel = group.localModel
            val groupId = group.groupId.toString()

            /**
             * Group is new and not yet notified. Show it as a category of its own, and don't collect its landscapes
             * separately for 'New Landscapes' category
             */
            if (localModel.isNew && !localModel.isNotified && group.serverModel.landscapes.isNotEmpty()) {
                var groupName = Strings.translate(group.serverModel.name)
                var groupItem: CategoryViewItem = CategoryViewItem(groupId, groupName)
                // The category's own item list is cleared and refilled in place, so it holds
                // exactly this group's landscapes.
                var landscapeItems = groupItem.items
                landscapeItems.clear()
                landscapeItems.addAll(buildLandscapeItems(groupId, group.serverModel.landscapes))
                list.add(groupItem)

                /**
                 * The group state is updated after the guide finishes.
                 */
                pendingItems.groups.add(group)
            } else {
                /**
                 * Group was processed previously - check if we have new landscapes in it.
                 */
                var tmp = ArrayList<LandscapeViewItem>()
                // addPending fills tmp for this group and records the same items in pendingItems.
                collectNewLandscapes(group) { addPending(pendingItems, tmp, it) }
                if (tmp.isNotEmpty()) {
                    newCategory.items.addAll(tmp)
                }
            }
        }

        // The new category goes first and only when it has items. If group A is new with 2
        // landscapes and group B has 1 new landscape, the result is [newww(1), A(2)].
        if (newCategory.items.isNotEmpty()) {
            // add new
            list.add(0, newCategory)
        }

        millis = System.currentTimeMillis() - millis
        Logger.info("NewLandscapeViewModel", "composeItemList: finished in %d ms, landscapes=%d, categories %d", millis, newCategory.items.size, list.size)

        // An empty result leaves an earlier pending set in place instead of clearing it.
        if (!pendingItems.isEmpty()) {
            /**
             * Save pending items to flush when the guide finishes.
             */
            this.pendingItems = pendingItems
        }

        return list
    }

    /**
     * Skips a leading "newww" category when other categories follow. [newww, A] gives A's first
     * landscape, and [newww] alone gives newww's first. Lists from composeItemList never hold an
     * empty category, so items[0] exists.
     */
    fun getFirstLandscapeId(): String? {
        val categories = categories.value
        if (categories == null || categories.isEmpty()) return null

        val categoryItem = categories[0]
        if (categoryItem.id == "newww" && categories.size != 1) {
            return categories[1].items[0].landscapeId
        }
        return categoryItem.items[0].landscapeId
    }

    fun loadShowcase() {
        val showcase = YoModel.showcaseRepo
        // When the showcase is already loaded the list is composed synchronously and no read is
        // started.
        if (showcase.showcaseModel.isLoaded) {
            categories.value = composeItemList()
            return
        }
        // The read is requested first; the subscriber then composes the list when the read
        // finishes.
        showcase.readShowcaseDatabase()
        showcase.onReadShowcaseFinished.subscribe {
            categories.value = composeItemList()
        }
    }

    fun onGuideFinish(cancelled: Boolean) {
        Logger.info("NewLandscapeViewModel", "onGuideFinish: cancelled=%b", cancelled)
        // The app is told the guide finished even when cancelled.
        AppHolder.instance.get().notifyGuideFinished()
        // A cancelled guide keeps the pending setting and the pending items, so they are not
        // marked as notified.
        if (cancelled) return

        // when the guide is closed non-forced, we flush items to storage
        GeneralSettings.isNewLandscapesNotificationPending = false
        flushPending()
    }

    fun onLandscapeSelected(item: LandscapeViewItem) {
        landscapeEvent.value = item
    }

    /**
     * Holds what composeItemList collected until flushPending writes it.
     */
    private class PendingItems {
        val landscapes = ArrayList<LandscapeViewItem>()
        val groups = ArrayList<GroupModel>()

        fun isEmpty() = landscapes.isEmpty() && groups.isEmpty()
    }
}
