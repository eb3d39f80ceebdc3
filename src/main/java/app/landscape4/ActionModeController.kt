/*
 * Tracks a multi-selection of landscape items and publishes every selection, menu and deletion
 * change through the EventSignal and EventState fields. startActionMode seeds the selection,
 * onSelectItem toggles items, and updateMenuItems fills an ActionModeState with action ids;
 * onMenuItemClick routes 4096 to delete and 16 to share. Deleting goes through deleteConfirmState,
 * then onDeleteConfirmed runs onDeleteItemCallback for each selected item in a CoroutineTask, and
 * updateAfterDelete reports changed and removed items when it finishes. categoryMap must hold
 * every selected item's category before deleting or clearing, and both lateinit callbacks must be
 * set before a delete.
 */
package app.landscape4

import app.core2.getTaskScheduler
import app.core2.writeLog
import i18n.Strings
import app.organizer.ActionModeState
import app.organizer.CategoryViewItem
import app.organizer.LandscapeCategoryState
import app.organizer.LandscapeItemState
import app.organizer.LandscapeViewItem
import app.state3.AlertInfo
import app.state3.ResultSnapshot
import app.util2.MiscHelper
import app.util2.PropertyBag
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.EventState
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

class ActionModeController {
    @JvmField var itemChanged: EventSignal<LandscapeItemState> = EventSignal<LandscapeItemState>()
    /**
     * started tells whether action mode is active; publishing a fresh ActionModeState(false)
     * leaves it.
     */
    val actionModeState = EventState<ActionModeState>(ActionModeState(false))
    @JvmField val busy = EventState<Boolean>(false)
    val deleteConfirmState = EventState<AlertInfo?>(null)
    @JvmField val shareRequested = EventSignal<ResultSnapshot>()
    @JvmField val itemsRemoved = EventSignal<List<LandscapeViewItem>>()

    /**
     * Non-null only while a delete runs; onDeleteConfirmed checks it is null and doFinish resets
     * it.
     */
    private var deleteTask: Task2? = null
    private var selectedLandscapeId: String? = null
    private var categoryMap: Map<String, CategoryViewItem> = emptyMap()
    /**
     * Current selection in pick order; startActionMode and clearSelection reset it.
     */
    private val selectedItems = mutableListOf<LandscapeViewItem>()
    private var menuBuilder: ((ActionModeState) -> Unit)? = null
    private var isDisposed = false

    /**
     * Called once per selected item during a delete; true puts the item in the removed list, false
     * in the changed list.
     */
    lateinit var onDeleteItemCallback: (LandscapeViewItem) -> Boolean
    lateinit var onCategoryStateChanged: (LandscapeCategoryState) -> Unit

    fun dispose() {
        // Clears the finish listeners and marks the controller disposed so a delete still running
        // cannot call updateAfterDelete on a disposed controller.
        isDisposed = true
        if (deleteTask != null) {
            deleteTask!!.onFinishSignal.clear()
            deleteTask = null
        }
        itemChanged.clear()
        busy.dispose()
        actionModeState.dispose()
        shareRequested.clear()
        deleteConfirmState.dispose()
        itemsRemoved.clear()
    }

    fun onBackPressed() {
        if (actionModeState.getValue().started) {
            exitActionMode()
        }
    }

    fun startActionMode(
        itemIndex: Int,
        item: LandscapeViewItem
    ) {
        // Action mode starts with exactly one selected item, replacing any earlier selection list.
        selectedItems.clear()
        item.selected = true
        selectedItems.add(item)
        writeLog("ActionModeController", "onStartActionMode: picked $item")
        val state = ActionModeState(true)
        updateMenuItems(state)
        actionModeState.setValue(state)
        val event = LandscapeItemState.factory.changed(itemIndex, item)
        itemChanged.dispatch(event)
    }

    fun onSelectItem(index: Int, item: LandscapeViewItem) {
        // Items that are not deletable cannot be toggled.
        if (!item.deletable) return
        item.selected = !item.selected
        if (item.selected) {
            selectedItems.add(item)
        }
        else{
            selectedItems.remove(item)
        }
        writeLog("ActionModeController", "onActionModeSelectItem: picked ${selectedItems.size}")
        // Adds actions for the new selection onto the current state object and republishes it.
        if (selectedItems.isNotEmpty()){
            val state = checkNotNull(actionModeState.getValue())
            updateMenuItems(state)
            actionModeState.setValue(state)
        }
        val event = LandscapeItemState.factory.changed(index, item)
        itemChanged.dispatch(event)

        // Emptying the selection leaves action mode; a non-empty selection whose state has no
        // actions exits it as well.
        if (selectedItems.isEmpty()) {
            actionModeState.setValue(ActionModeState(false))
        }
        else if (!actionModeState.getValue().actions.hasActions()) {
            exitActionMode()
        }
    }

    private fun maybeExitActionMode(itemId: Int) {
        if (!actionModeState.getValue().started) return
        if (itemId != 1) {
            exitActionMode()
        }
    }

    fun exitActionMode() {
        writeLog("ActionModeController", "exitActionMode")
        actionModeState.setValue(ActionModeState(false))
    }

    fun onDeleteConfirmed() {
        writeLog("ActionModeController", "onDeleteConfirmed")
        busy.setValue(true)
        // Throws IllegalStateException if a delete is already running.
        check(deleteTask == null)
        val task = object : CoroutineTask(getTaskScheduler()) {
            private var changedItems: List<LandscapeViewItem>? = null
            private var removedItems: List<LandscapeViewItem>? = null

            // checkNotNull throws here if doRun did not get as far as storing both lists.
            override fun doFinish(event: TaskEvent) {
                if (isDisposed) return
                updateAfterDelete(
                    checkNotNull(changedItems),
                    checkNotNull(removedItems)
                )
                deleteTask = null
            }

            override fun doRun() {
                writeLog(
                    "ActionModeController",
                    "doRun: delete ${selectedItems.size} items"
                )
                // Capacity equals the selection size, the most items the removed list can hold.
                val removed = ArrayList<LandscapeViewItem>(selectedItems.size)
                val changed = ArrayList<LandscapeViewItem>()
                splitDeletedItems(removed, changed)
                removedItems = removed
                changedItems = changed
            }
        }
        task.start()
        deleteTask = task
    }

    private fun updateMenuItems(state: ActionModeState) {
        // The first selected item's category decides the author case; an empty selection gives
        // null, which never equals "author".
        val selectedCategoryId =
            if (selectedItems.isNotEmpty())
                selectedItems.first().categoryId
            else
                null
        val isAuthor = "author" == selectedCategoryId
        if (selectedItems.isNotEmpty()) {
            state.addAction(4096)
        }
        // A single item adds 16 through addAction; two or more add 268435456, 1 and 16 directly to
        // actions, and a category other than "author" adds 268435456 and 1 as well.
        if (selectedItems.size == 1) {
            state.addAction(16)
        }
        else {
            state.actions.add(268435456)
            state.actions.add(1)
            state.actions.add(16)
        }
        if (!isAuthor) {
            state.actions.add(268435456)
            state.actions.add(1)
        }
        if (menuBuilder != null) {
            menuBuilder!!(state)
        }
    }

    fun onMenuItemClick(itemId: Int) {
        when (itemId) {
            // Any id other than 4096 and 16 throws Error.
            4096 -> onDeleteItemClick()
            16 -> onShareItemClick()
            else ->
                throw Error("Unexpected action")
        }
    }

    private fun onDeleteItemClick() {
        writeLog("ActionModeController", "onDeleteItemClick")
        // The single-item prompt names the first selected item's title; more than one item gets
        // the plural prompt.
        val message =
            if (selectedItems.size > 1)
                Strings.get("Delete landscapes?")
            else
                Strings.format("Delete landscape \"{0}\"?", selectedItems[0].title)
        val state = AlertInfo(true)
        state.message = message
        deleteConfirmState.setValue(state)
    }

    private fun onShareItemClick() {
        writeLog("ActionModeController", "onShareItemClick")
        busy.setValue(true)
        // Only the first selected item is shared: its LandscapeInfo id goes into the bundle under
        // "landscapeId", and checkNotNull throws if the item has no info.
        val snapshot = ResultSnapshot()
        snapshot.code = 1
        val info: LandscapeInfo? = selectedItems[0].info
        checkNotNull(info)
        val bundle = PropertyBag()
        bundle.putString("landscapeId", info.id)
        snapshot.bundle = bundle
        shareRequested.dispatch(snapshot)
    }

    fun onDeleteCancelled() {
        busy.setValue(false)
        actionModeState.setValue(ActionModeState(false))
    }

    private fun updateAfterDelete(
        changedItems: List<LandscapeViewItem>,
        removedItems: List<LandscapeViewItem>
    ) {
        busy.setValue(false)
        // Items the callback kept are deselected and reported as changed at their current index in
        // their category.
        val n = changedItems.size
        var i = 0
        while (i < n) {
            val item = changedItems[i]
            item.selected = false
            val category = checkNotNull(categoryMap[item.categoryId])
            val index = category.items.indexOf(item)
            val event: LandscapeItemState = LandscapeItemState.factory.changed(index, item)
            itemChanged.dispatch(event)
            i++
        }

        i = 0
        val n2 = removedItems.size
        while (i < n2) {
            val item = removedItems[i]
            val category = checkNotNull(categoryMap[item.categoryId])
            item.selected = false
            // The index is taken before removal, so the removed event carries the position the
            // item held, e.g. 3 for the fourth item.
            val index = category.items.indexOf(item)
            val event: LandscapeItemState = LandscapeItemState.factory.removed(index, item)
            category.items.remove(item)
            itemChanged.dispatch(event)
            // A shared entry for the same landscape in the "native" category also gets a removed
            // event, at its own index there.
            val nativeCategory: CategoryViewItem? = categoryMap["native"]
            if (nativeCategory != null) {
                val nativeItemIndex = nativeCategory.items.indexOfFirst { it.isShared && it.landscapeId == item.landscapeId }
                if (nativeItemIndex != -1) {
                    val nativeItem = nativeCategory.items.get(nativeItemIndex)
                    val nativeItemEvent = LandscapeItemState.factory.removed(nativeItemIndex, nativeItem)
                    itemChanged.dispatch(nativeItemEvent)
                }
            }
            // If the removed item's landscape is the selected one, its category is reported as
            // loaded through onCategoryStateChanged.
            if (item.landscapeId == selectedLandscapeId) {
                val categoryState = LandscapeCategoryState(category.id)
                categoryState.loaded = true
                onCategoryStateChanged(categoryState)
            }
            i++
        }
        exitActionMode()
        // itemsRemoved fires only when at least one item was removed.
        if (!removedItems.isEmpty()) {
            itemsRemoved.dispatch(removedItems)
        }
    }

    private fun splitDeletedItems(
        removedItems: MutableList<LandscapeViewItem>,
        changedItems: MutableList<LandscapeViewItem>
    ) {
        MiscHelper.checkNotWorkerThread()
        for (item in selectedItems) {
            val removed = onDeleteItemCallback(item)
            writeLog(
                "ActionModeController",
                "deletePickedItems ${item.landscapeId} deleted $removed"
            )
            if (removed) {
                removedItems.add(item)
            } else {
                changedItems.add(item)
            }
        }
    }

    fun setSelectedLandscapeId(landscapeId: String?) {
        selectedLandscapeId = landscapeId
    }

    fun setCategoryMap(landscapeCategoryViewItemMap: Map<String, CategoryViewItem>) {
        categoryMap = landscapeCategoryViewItemMap
    }

    fun clearSelection() {
        for (item in selectedItems){
            item.selected = false
            // checkNotNull throws IllegalStateException if categoryMap lacks the item's category.
            val category: CategoryViewItem = checkNotNull(categoryMap[item.categoryId])
            val index = category.items.indexOf(item)
            // Items no longer in their category list are deselected without an event.
            if (index > -1) {
                val event = LandscapeItemState.factory.changed(index, item)
                itemChanged.dispatch(event)
            }
        }
        selectedItems.clear()
        actionModeState.setValue(ActionModeState(false))
    }





    companion object {
    }
}
