package viewmodel

import androidx.lifecycle.ViewModel
import app.landscape.source.ViewItemRepository
import app.landscape4.ActionModeController
import app.organizer.ActionModeState
import app.organizer.CategoryViewItem
import app.organizer.LandscapeItemState
import app.organizer.LandscapeViewItem
import app.params.LandscapeOrganizerParams
import app.state3.AlertInfo
import app.state3.ResultBuilder
import app.state3.ResultSnapshot
import app.util2.PropertyBag
import i18n.Strings
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.EventState
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * One category of the organizer shown whole: its landscapes, a card opened for a tapped one, and
 * the action mode (select, delete, share) over them.
 */
class LandscapeCategoryViewModel : ViewModel() {
    private val repository = ViewItemRepository("LandscapeCategory")
    private val actionModeController = ActionModeController()
    private var args = PropertyBag()
    private var categoryId: String? = null

    private val busy: EventState<Boolean> = actionModeController.busy
    private val items = EventState<List<LandscapeViewItem>>(emptyList())

    @JvmField
    val stateChanges = EventSignal<LandscapeItemState>()
    val actionModeChanges: EventState<ActionModeState> = actionModeController.actionModeState
    val requests = EventSignal<ResultSnapshot>()
    val dialogs: EventState<AlertInfo?> = actionModeController.deleteConfirmState

    init {
        repository.onCategoryStateChanged = { state -> if (state.categoryId == categoryId) publishItems() }
        repository.itemChangedEvent.addFunction { e -> if (e.categoryId == categoryId) stateChanges.dispatch(e) }
        actionModeController.itemChanged.addFunction { e -> stateChanges.dispatch(e) }
        actionModeController.onCategoryStateChanged = { state -> if (state.categoryId == categoryId) publishItems() }
        actionModeController.onDeleteItemCallback = { item -> repository.canDelete(item) }
        // Sharing goes out under this screen's own request code.
        actionModeController.shareRequested.addFunction { snapshot ->
            busy.setValue(false)
            requests.dispatch(ResultSnapshot(RQ_SHARE_LANDSCAPE, snapshot.bundle))
        }
    }

    fun busyEvent(): EventState<Boolean> = busy

    fun itemsEvent(): EventState<List<LandscapeViewItem>> = items

    /**
     * Lists the category named by the "categoryId" argument; "locationId" and "landscapeId" say
     * for which location the organizer runs and which landscape it has selected.
     */
    fun load(args: PropertyBag) {
        this.args = args
        categoryId = args.getRequiredString("categoryId")
        val params = LandscapeOrganizerParams()
        params.landscapeId = args.getString("landscapeId")
        args.getString("locationId")?.let { params.locationInfo = LocationInfoCollection.get(it) }
        repository.setLandscapeOrganizerParams(params)
        repository.loadItems()
        actionModeController.setCategoryMap(repository.categoryMap)
        publishItems()
    }

    private fun publishItems() {
        val category = repository.getCategory(checkNotNull(categoryId)) ?: return
        items.setValue(ArrayList(category.items))
    }

    fun currentState(): CategoryViewItem = checkNotNull(repository.getCategory(checkNotNull(categoryId)))

    fun title(): String = repository.getCategory(checkNotNull(categoryId))?.title ?: Strings.get("Landscapes")

    /**
     * A tap selects the item in action mode; otherwise it opens the landscape's card.
     */
    fun onItemPreload(index: Int, item: LandscapeViewItem) {
        if (actionModeController.actionModeState.getValue().started) {
            actionModeController.onSelectItem(index, item)
            return
        }
        val bundle = PropertyBag()
        bundle.putAll(args)
        bundle.putString("item", item.serialize())
        requests.dispatch(ResultSnapshot(RQ_OPEN_CARD, bundle))
    }

    /**
     * A long press on a landscape that can be deleted starts the action mode with it.
     */
    fun isItemCached(index: Int, item: LandscapeViewItem): Boolean {
        if (!item.deletable || actionModeController.actionModeState.getValue().started) return false
        actionModeController.startActionMode(index, item)
        return true
    }

    fun performAction(code: Int) = actionModeController.onMenuItemClick(code)

    fun onActionModeFinished() = actionModeController.exitActionMode()

    fun confirmRemoval() = actionModeController.onDeleteConfirmed()

    /**
     * A card that changed or removed its landscape (codes 12 and 13) reloads the category.
     */
    fun handleResult(result: ResultBuilder) {
        if (result.requestCode != RQ_OPEN_CARD) return
        if (result.resultCode == 12 || result.resultCode == 13) {
            repository.reloadCategoryItems(checkNotNull(categoryId))
        }
    }

    fun onBackPressed(): Boolean {
        if (!actionModeController.actionModeState.getValue().started) return false
        actionModeController.exitActionMode()
        return true
    }

    fun onViewDestroyed() {
        busy.removeAllListeners()
        items.removeAllListeners()
        stateChanges.clear()
        actionModeChanges.removeAllListeners()
        requests.clear()
        dialogs.removeAllListeners()
    }

    override fun onCleared() {
        repository.dispose()
        actionModeController.dispose()
    }

    companion object {
        const val RQ_OPEN_CARD = 1
        const val RQ_SHARE_LANDSCAPE = 2
    }
}
