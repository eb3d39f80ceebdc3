package app.organizer

import androidx.lifecycle.ViewModel
import app.landscape.source.ViewItemRepository
import app.landscape4.ActionModeController
import app.params.LandscapeOrganizerParams
import app.util.UnitValue
import app.util2.PropertyBag
import landscape.LandscapeSelection
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.StateSignal

/**
 * The organizer screen's state: the categories of landscapes to choose from, the action mode over
 * them and the selection handed back to whoever opened the organizer.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    var browseAvailable = false

    private val repository = ViewItemRepository("LandscapeOrganizer")
    private var organizerParams = LandscapeOrganizerParams()
    private val actionModeController = ActionModeController()

    @JvmField
    val selectionChangedEvent = EventSignal<LandscapeItemState>()

    var onCategoriesLoaded: (() -> UnitValue?)? = null
    var onCategoryStateChanged: ((LandscapeCategoryState) -> UnitValue?)? = null
    var onResult: ((LandscapeSelection) -> UnitValue?)? = null

    init {
        repository.itemChangedEvent.addFunction { selectionChangedEvent.dispatch(it) }
        actionModeController.itemChanged.addFunction { selectionChangedEvent.dispatch(it) }
        repository.onCategoryStateChanged = { onCategoryStateChanged?.invoke(it) }
        actionModeController.onCategoryStateChanged = { onCategoryStateChanged?.invoke(it) }
        actionModeController.onDeleteItemCallback = { item -> repository.canDelete(item) }
    }

    fun getCategories(): StateSignal<MutableList<CategoryViewItem>?> = repository.categories

    fun getOrganizerParams(): LandscapeOrganizerParams = organizerParams

    /**
     * Lists the categories for the given parameters; the author and recent ones fill in the
     * background.
     */
    fun onViewCreated(params: LandscapeOrganizerParams, state: PropertyBag?) {
        organizerParams = params
        repository.setLandscapeOrganizerParams(params)
        repository.loadItems()
        actionModeController.setCategoryMap(repository.categoryMap)
        onCategoriesLoaded?.invoke()
    }

    /**
     * In action mode a click selects the item; otherwise it picks the landscape and ends the
     * organizer.
     */
    fun onItemClick(index: Int, item: LandscapeViewItem) {
        if (actionModeController.actionModeState.getValue().started) {
            actionModeController.onSelectItem(index, item)
            return
        }
        applyResultFor(LandscapeSelection(item.landscapeId, item.categoryId), 10)
    }

    fun handleCreateLandscapeResult(result: CreateLandscapeResult) {
        applyResultFor(LandscapeSelection(result.landscapeId, result.category), 10)
    }

    fun applyResultFor(selection: LandscapeSelection, resultCode: Int) {
        selection.resultCode = resultCode
        onResult?.invoke(selection)
    }

    override fun onCleared() {
        repository.dispose()
        actionModeController.dispose()
        selectionChangedEvent.clear()
    }

    companion object {
        @JvmStatic
        fun LandscapeSelection(landscapeId: String, category: String): LandscapeSelection =
            landscape.LandscapeSelection(landscapeId, category)
    }
}
