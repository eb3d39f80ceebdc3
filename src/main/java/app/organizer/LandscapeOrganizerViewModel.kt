package app.organizer

import androidx.lifecycle.ViewModel
import app.activity2.PermissionCallback
import app.activity2.PermissionKind
import app.activity2.RestoreReason
import app.landscape.source.ViewItemRepository
import app.landscape4.ActionModeController
import app.landscape4.LandscapeArgsBuilder
import app.params.LandscapeOrganizerParams
import app.state2.StorageSettings
import app.state3.AlertInfo
import app.state3.CodedResult
import app.state3.MessageInfo
import app.state3.PermissionRequest
import app.state3.ResultBuilder
import app.state3.ResultSnapshot
import app.state3.TriState
import app.widget.style.EditorType
import codes.ResultCodes
import com.squareup.picasso.Picasso
import i18n.Strings
import app.util.UnitValue
import app.util2.PropertyBag
import landscape.LandscapeSelection
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.StateSignal
import organizer.CreateLandscapeState
import organizer.ShowDialogEvent
import organizer.UnlockDialogState
import state.ProgressInfo
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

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

    /** The create-landscape panel: shown, and whether a creation has just started. */
    val createLandscapeState = StateSignal<CreateLandscapeState>(CreateLandscapeState())

    @JvmField
    val titleState = StateSignal<String>(null)

    /** Whether the current landscape's card section is shown. */
    @JvmField
    val currentSectionVisibility = StateSignal<Boolean>(false)

    @JvmField
    val currentLandscapeState = StateSignal<CurrentLandscapeSectionState>(CurrentLandscapeSectionState())

    @JvmField
    val selectionDialogEvent = EventSignal<AlertInfo>()

    /** Asks for the storage rationale; the value is the request code of the settings screen. */
    @JvmField
    val indexEvent = EventSignal<Int>()

    @JvmField
    val onShowDialogRequest = EventSignal<ShowDialogEvent>()

    @JvmField
    var onShowPermissionDialog: ((PermissionRequest) -> UnitValue?)? = null
    @JvmField
    var onOpenActivity: ((ResultSnapshot) -> UnitValue?)? = null
    @JvmField
    var onStartStorageWizard: ((RestoreReason) -> UnitValue?)? = null

    var onShowToast: ((MessageInfo) -> UnitValue?)? = null
    var onScrollToCategory: ((Int) -> UnitValue?)? = null
    var onScrollToItem: ((ScrollToItemRequest) -> UnitValue?)? = null
    var onShowUnlockDialog: ((UnlockDialogState) -> UnitValue?)? = null
    var onShowDeleteLandscapesDialog: ((AlertInfo?) -> UnitValue?)? = null
    var onProgressStateChanged: ((ProgressInfo) -> UnitValue?)? = null
    var onLoadingStateChanged: ((TriState) -> UnitValue?)? = null

    /** Opens the photo picker once storage may be read. */
    val storagePermissionRequest = PermissionRequest(arrayOf(PermissionKind.STORAGE)).apply {
        requestCode = 123
        requestId = "123"
        options = PermissionCallback { openActivity(ResultSnapshot(3)) }
    }

    /** Starts the camera once it may be used; the camera itself needs no request here. */
    val cameraPermissionRequest = PermissionRequest(arrayOf()).apply {
        requestCode = 124
        requestId = "124"
        options = PermissionCallback { openActivity(ResultSnapshot(2)) }
    }

    private var selectionDialog: AlertInfo? = null

    init {
        repository.itemChangedEvent.addFunction { selectionChangedEvent.dispatch(it) }
        actionModeController.itemChanged.addFunction { selectionChangedEvent.dispatch(it) }
        repository.onCategoryStateChanged = { onCategoryStateChanged?.invoke(it) }
        actionModeController.onCategoryStateChanged = { onCategoryStateChanged?.invoke(it) }
        actionModeController.onDeleteItemCallback = { item -> deleteLandscape(item) }
        actionModeController.deleteConfirmState.addFunction { onShowDeleteLandscapesDialog?.invoke(it) }
        actionModeController.shareRequested.addFunction { openActivity(it) }
        actionModeController.busy.addFunction { onProgressStateChanged?.invoke(ProgressInfo(it)) }
        // The showcase's groups join the list when they load.
        repository.categories.onChange.addFunction { onCategoriesLoaded?.invoke(); reportLoadingState() }
        actionModeController.itemsRemoved.addFunction { items ->
            items.groupBy { it.categoryId }.forEach { (category, removed) -> repository.onLandscapesDeleted(category, removed) }
        }
    }

    val actionMenuState
        get() = actionModeController.actionModeState

    fun getCreateLandscapeStateCategories(): List<CategoryViewItem>? = repository.categories.value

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
        titleState.set(Strings.get("Landscapes"))
        updateCurrentLandscape()
        if (state != null && state.getBooleanOr("currentSectionVisible", false)) showCurrentSection()
        onCategoriesLoaded?.invoke()
        requestScrollToSelected()
    }

    fun onSaveState(state: PropertyBag) {
        state.putBoolean("currentSectionVisible", currentSectionVisibility.value == true)
    }

    /** Scrolls the list to the landscape the organizer was opened with. */
    private fun requestScrollToSelected() {
        val id = organizerParams.selectedId ?: return
        val categories = repository.categories.value ?: return
        val catIndex = categories.indexOfFirst { c -> c.items.any { it.landscapeId == id } }
        if (catIndex < 0) return
        val category = categories[catIndex]
        val request = ScrollToItemRequest(category.id, category.items.indexOfFirst { it.landscapeId == id })
        request.scrollToCategory = true
        onScrollToItem?.invoke(request)
    }

    /** A long press on a landscape that can be deleted starts the action mode with it. */
    fun isAutoScrollEnabled(index: Int, item: LandscapeViewItem): Boolean {
        if (!item.deletable || actionModeController.actionModeState.getValue().started) return false
        actionModeController.startActionMode(index, item)
        return true
    }

    fun onScrollStateChanged() {
    }

    /** A category's own list was dragged: the user scrolls now. */
    fun onRestoreUserItemsClick() = onScrollStateChanged()

    private fun openActivity(request: ResultSnapshot) {
        onOpenActivity?.invoke(request)
    }

    private fun reload() {
        repository.loadItems()
        actionModeController.setCategoryMap(repository.categoryMap)
        onCategoriesLoaded?.invoke()
        reportLoadingState()
    }

    /** The list's footer shows progress while the showcase still loads. */
    private fun reportLoadingState() {
        onLoadingStateChanged?.invoke(if (repository.isShowcaseLoaded()) TriState.ready() else TriState.loading())
    }

    fun onRetryClick() = reload()

    fun onLandscapeCreated() = reload()

    /** The restore of the user's landscapes ended; without storage access the user is sent to settings. */
    fun onStorageWizardFinish(isSuccess: Boolean) {
        if (isSuccess) reload() else indexEvent.dispatch(18)
    }

    fun onThumbnailsChanged() {
        onCategoriesLoaded?.invoke()
    }

    fun onConfigurationChanged() {
        onCategoriesLoaded?.invoke()
    }

    fun onShowFragment() {
        onCategoriesLoaded?.invoke()
    }

    fun onHideFragment() {
        actionModeController.exitActionMode()
    }

    fun onResume() {
        if (repository.categories.value == null) reload()
    }

    fun onMoreClick(category: CategoryViewItem) {
        repository.reloadCategoryItems(category.id)
    }

    /** A row is bound anew: the image request of its landscape (tagged with its thumbnail) is cancelled. */
    fun onItemRemoveRequest(item: LandscapeViewItem) {
        item.thumbnailUrl?.let { Picasso.get().cancelTag(it) }
    }

    /** The category's add button. */
    fun onStartAction() = onAddLandscapeClick()

    /** The category's restore button: starts the storage wizard. */
    fun onFinishAction() {
        onStartStorageWizard?.invoke(RestoreReason.RESTORATION)
    }

    /** Offers the ways to create a landscape (photo or camera). */
    fun onAddLandscapeClick() {
        onShowDialogRequest.dispatch(ShowDialogEvent(AlertInfo(true)))
    }

    fun onPanelHide() {
        createLandscapeState.set(CreateLandscapeState(false))
    }

    fun hideDialog() = onPanelHide()

    /** With StorageSettings enabled the gallery opens without the storage permission. */
    fun onBrowseForPhotoClick() {
        if (StorageSettings.isEnabled()) openActivity(ResultSnapshot(3)) else onShowPermissionDialog?.invoke(storagePermissionRequest)
    }

    fun onCreateFromPhotoClick() {
        openActivity(ResultSnapshot(2))
    }

    /** A photo was taken or picked: a creation starts, in the photo editor. */
    fun onPhotoCaptured(uri: String) {
        val state = CreateLandscapeState(true)
        state.started = true
        createLandscapeState.set(state)
        val request = ResultSnapshot(9, PropertyBag())
        request.uri = uri
        openActivity(request)
    }

    fun onResult(result: ResultBuilder) {
        onProgressStateChanged?.invoke(ProgressInfo(false))
        if (result.resultCode == ResultCodes.OK && result.requestCode == 3) result.uri?.let { onPhotoCaptured(it) }
    }

    /** The editor saved a landscape: the organizer picks it. */
    fun onEraserResult(requestCode: Int, result: CodedResult<*>?) {
        val id = result?.data as? String
        createLandscapeState.set(CreateLandscapeState(false))
        reload()
        if (id != null) applyResultFor(LandscapeSelection(id, "author"), 10)
    }

    /**
     * The landscape card closed: the landscape it chose (its uri) is picked, shown where the card
     * binds it (1, "Everywhere I go", for a geo location), else the list is refreshed.
     */
    fun onCardResult(result: ResultBuilder) {
        // A surprise the card picked (code 14) plays in the current landscape.
        result.bundle.getString("surprise_id")?.let { return openSurprise(it) }
        val id = result.uri
        if (id == null) {
            reload()
            return
        }
        val args = result.bundle
        val selection = LandscapeSelection(id, LandscapeViewItem.parse(args.getRequiredString("item")).categoryId)
        selection.selectToGeoLocation = args.getBooleanOr("isGeoLocation", false) &&
            (if (args.containsKey2("bindingPropItem")) args.getInt("bindingPropItem") else args.getInt("bindingType")) == 1
        applyResultFor(selection, 10)
    }

    fun onActivityResult(request: ResultSnapshot) {
        onProgressStateChanged?.invoke(ProgressInfo(false))
    }

    fun onCancelProgress() {
        actionModeController.onDeleteCancelled()
    }

    /**
     * Deletes the landscape's file: canDelete does, and answers whether it did. It reads where the
     * file is from the item's info, which a listed landscape of the user's lacks, and the action
     * mode deletes off the main thread, where the app's infos are not read: the item gets an info
     * made from its id on the deleting thread.
     */
    private fun deleteLandscape(item: LandscapeViewItem): Boolean {
        item.info = LandscapeInfo(item.landscapeId)
        return repository.canDelete(item)
    }

    /** The landscape the organizer was opened with, and what its card offers. */
    private fun updateCurrentLandscape() {
        val id = organizerParams.landscapeId ?: return
        val item = repository.categoryMap.values.asSequence().flatMap { it.items.asSequence() }.firstOrNull { it.landscapeId == id } ?: return
        val state = CurrentLandscapeSectionState()
        state.item = item
        // The section shows its actions: properties and share as buttons, the others in its menu.
        state.actions.started = true
        state.actions.addAction(1, true)
        state.actions.addAction(16, true)
        // Its surprises, as its card offers them, when its manifest has a surprise menu.
        if (LandscapeInfoCollection.get(id)?.takeIf { it.hasManifest }?.manifest?.surpriseMenuUi?.children.orEmpty().isNotEmpty()) state.actions.addAction(2, true)
        if (LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)) {
            EDIT_ACTIONS.keys.forEach { state.actions.addAction(it) }
        }
        if (item.deletable) state.actions.addAction(4096)
        currentLandscapeState.set(state)
    }

    private fun showCurrentSection() {
        updateCurrentLandscape()
        if (currentLandscapeState.value?.item != null) currentSectionVisibility.set(true)
    }

    /** The test button: shows the current landscape's card. */
    fun onOpenSurprise() = showCurrentSection()

    fun onCardCancel() {
        currentSectionVisibility.set(false)
    }

    /**
     * An action of the current landscape's card: properties open the landscape card, the edit
     * actions the editor, Delete removes the landscape.
     */
    fun onOpenCameraClick(action: Int) {
        val item = currentLandscapeState.value?.item ?: return
        val bundle = PropertyBag()
        bundle.putString("landscapeId", item.landscapeId)
        bundle.putString("categoryId", item.categoryId)
        when (action) {
            1 -> openActivity(ResultSnapshot(16, buildCardArgs(item)))
            4096 -> {
                onCardCancel()
                // As in the action mode: the landscape is deleted, its category listed anew.
                if (deleteLandscape(item)) repository.onLandscapesDeleted(item.categoryId, listOf(item))
            }
            in EDIT_ACTIONS -> {
                bundle.putString("EXTRA_SCREEN", checkNotNull(EDIT_ACTIONS[action]).screenName())
                val request = ResultSnapshot(7, bundle)
                request.uri = item.landscapeId
                openActivity(request)
            }
        }
    }

    /** Picks the current landscape with the given surprise. */
    fun openSurprise(id: String) {
        val landscapeId = organizerParams.landscapeId ?: return
        val selection = LandscapeSelection(landscapeId, organizerParams.selectedCategoryId ?: "")
        selection.surpriseId = id
        applyResultFor(selection, 10)
    }

    fun showSelectionDialog(info: AlertInfo) {
        selectionDialog = info
        selectionDialogEvent.dispatch(info)
    }

    /** The option chosen in the selection dialog runs as an action-mode menu item. */
    fun onLandscapeMenuAction(index: Int) {
        val options = selectionDialog?.options ?: return
        if (index in options.indices) actionModeController.onMenuItemClick(options[index].code)
    }

    /** The action-mode menu item with this id was chosen. */
    fun onLandscapeCardResult(itemId: Int) {
        actionModeController.onMenuItemClick(itemId)
    }

    fun onActionModeFinished() {
        actionModeController.exitActionMode()
    }

    fun onConfirmDeleteLandscapesYes() {
        actionModeController.onDeleteConfirmed()
    }

    /** Back leaves the action mode first. */
    fun onBackPressed(): Boolean {
        if (!actionModeController.actionModeState.getValue().started) return false
        actionModeController.exitActionMode()
        return true
    }

    /** The view is gone: its callbacks are dropped, so it is not kept alive. */
    fun onViewDestroyed() {
        onShowToast = null
        onScrollToCategory = null
        onScrollToItem = null
        onShowUnlockDialog = null
        onShowDeleteLandscapesDialog = null
        onProgressStateChanged = null
        onLoadingStateChanged = null
        onShowPermissionDialog = null
        onOpenActivity = null
        onStartStorageWizard = null
    }

    fun onDestroyFragment() {
        onViewDestroyed()
        onCategoriesLoaded = null
        onCategoryStateChanged = null
        onResult = null
    }

    /**
     * In action mode a click selects the item; otherwise it picks the landscape and ends the
     * organizer (the current one shows its section instead).
     */
    fun onItemClick(index: Int, item: LandscapeViewItem) {
        if (actionModeController.actionModeState.getValue().started) {
            actionModeController.onSelectItem(index, item)
            return
        }
        // The current landscape opens its section: its card and actions.
        if (item.landscapeId == organizerParams.landscapeId) {
            showCurrentSection()
            return
        }
        if (item.premiumLocked && !organizerParams.isUnlimited) {
            onShowUnlockDialog?.invoke(UnlockDialogState(item))
            return
        }
        applyResultFor(LandscapeSelection(item.landscapeId, item.categoryId), 10)
    }

    fun handleCreateLandscapeResult(result: CreateLandscapeResult) {
        applyResultFor(LandscapeSelection(result.landscapeId, result.category), 10)
    }

    /** The card's arguments: the organizer's location, whether it is the geo location and its binding now. */
    private fun buildCardArgs(item: LandscapeViewItem): PropertyBag {
        val info = checkNotNull(organizerParams.locationInfo)
        val locationManager = YoModel.locationManager
        val isGeoLocation = locationManager.isGeoLocationEnabled() && locationManager.resolveHomeId() == info.id
        return LandscapeArgsBuilder.buildArgs(info.id, isGeoLocation, item, bindingType = if ("#global" == info.getLandscapeId()) 1 else 0)
    }

    fun applyResultFor(selection: LandscapeSelection, resultCode: Int) {
        selection.resultCode = resultCode
        if (resultCode == 10) saveLandscape(selection)
        onResult?.invoke(selection)
    }

    /**
     * The pick becomes the landscape of the organizer's location; for "Everywhere I go" the location
     * follows the geo location's landscape, which becomes the pick.
     */
    private fun saveLandscape(selection: LandscapeSelection) {
        val info = organizerParams.locationInfo ?: return
        val id = selection.selectedLandscapeId ?: return
        val locationManager = YoModel.locationManager
        if (selection.selectToGeoLocation) {
            info.setLandscapeId("#global")
            locationManager.geoLocationInfo.landscape = id
        } else {
            info.setLandscapeId(id)
        }
        info.apply()
        locationManager.invalidate()
        locationManager.apply()
    }

    override fun onCleared() {
        // Cleared before the fragment's destroy: the emptied list must not reach it.
        onCategoriesLoaded = null
        repository.dispose()
        actionModeController.dispose()
        selectionChangedEvent.clear()
    }

    companion object {
        /** Pan and crop, horizon level, sky edge, erase the sky: the editor screen each opens. */
        private val EDIT_ACTIONS = linkedMapOf(65536 to EditorType.CROP, 1048576 to EditorType.HORIZON_LEVEL,
            16777216 to EditorType.OUTLINE, 268435456 to EditorType.SKY_EDITOR)

        @JvmStatic
        fun LandscapeSelection(landscapeId: String, category: String): LandscapeSelection =
            landscape.LandscapeSelection(landscapeId, category)
    }
}
