/*
 * Drives a landscape detail card: it parses the landscape passed in the arguments, publishes it
 * and its menu, dialog and option states through LiveValue holders, and reports user-facing events
 * through callback properties that the view assigns. onViewCreated must run first, because it
 * stores the arguments and the item that almost every other method reads. It may then start a
 * manifest load whose finish refreshes the item and the menu flags. Menu clicks, dialog choices,
 * license and rewarded-video events are routed either to the EditLandscapeController or to finish,
 * which always ends with onFinish carrying a result code and a bag of the original arguments plus
 * extras.
 */
package app.landscape.info

import ads.LandscapeTrial
import ads.LoadStatus
import app.core2.logDebug
import app.core2.logInfo
import app.core2.writeLog
import i18n.Strings
import app.landscape.source.AuthorLandscapeRepository
import app.landscape.source.RecentLandscapeRepository
import app.landscape4.EditLandscapeController
import app.landscape4.LocationFilterController
import app.landscape5.FileLandscapeRepository
import app.organizer.ActionModeState
import app.organizer.LandscapeViewItem
import app.registry.ItemRegistry
import app.state3.ActivityResultData
import app.state3.AlertInfo
import app.state3.CheckBoxItem
import app.state3.CodedTitle
import app.state3.MessageInfo
import app.state3.ResultSnapshot
import app.state3.ToggleState
import androidx.lifecycle.ViewModel
import app.util2.PropertyBag
import app.widget.style.Layer as ValdeRoResult
import app.event.LiveValue
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.ui.BooleanRepo
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class LandscapeCardViewModel : ViewModel() {
    /**
     * Nullable, unlike the lateinit callbacks below, so it can go unassigned and is cleared in
     * onCleared; the lateinit ones throw if invoked before the view assigns them.
     */
    var onManifestLoaded: ((Boolean)->Unit)? = null
    lateinit var onVideoSectionUpdated: (Boolean)->Unit
    lateinit var onOpenButtonUpdated: (ToggleState)->Unit
    lateinit var onUnlockButtonUpdated: (ToggleState)->Unit
    lateinit var onProgressViewVisibilityChanged: (Boolean)->Unit
    lateinit var onShowToast: (MessageInfo)->Unit
    lateinit var onEditLandscape: (ResultSnapshot) -> Unit
    var onUnlockRequest: (()->Unit)? = null
    lateinit var onFinish: (ActivityResultData) -> Unit

    private val landscapeLiveData = LiveValue<LandscapeViewItem>(null)
    private val optionsLiveData = LiveValue(ActionModeState(false))
    private val deleteDialogLiveData = LiveValue(AlertInfo(false))
    private val skyEraseDialogLiveData = LiveValue(AlertInfo(false))
    /**
     * Set once a rename comes back from the controller, and never cleared; handleBack and
     * finishWithLicenseState read it to report the edit.
     */
    private var edited = false

    private val propertyBinding = LocationFilterController()
    private val actionHandler = EditLandscapeController()
    private var propertiesEnabled = false
    /**
     * Non-null only while a manifest load is running; loadLandscapeInfo uses it to refuse a second
     * concurrent load.
     */
    private var manifestLoadTask: Task2? = null
    private lateinit var args: PropertyBag

    fun getPropertyBinding(): LocationFilterController = propertyBinding

    fun getDeleteDialogLiveData(): LiveValue<AlertInfo> = deleteDialogLiveData
    fun getSkyEraseDialogLiveData(): LiveValue<AlertInfo> = skyEraseDialogLiveData

    fun getOptionsLiveData(): LiveValue<ActionModeState> {
        return optionsLiveData
    }

    fun getLandscapeLiveData(): LiveValue<LandscapeViewItem> {
        return landscapeLiveData
    }

    /**
     * Chooses the property UI to show: a generated UI of six unchecked boxes when
     * propertiesEnabled is on and the manifest lacks one, a water toggle for manifests of type
     * picture, the manifest's own UI otherwise, and null with no info or no manifest. A new object
     * is built on every call.
     */
    private fun buildPropertiesUi(): LandscapePropertiesUi? {
        val item = checkNotNull(landscapeLiveData.value)
        val info = item.info ?: return null
        val fakeUi = propertiesEnabled && info.hasManifest && info.manifest.propertiesUi == null
        if (fakeUi) {
            val ui = LandscapePropertiesUi()
            for (i in 0 until 6) {
                val checkbox = LandscapeCheckBox()
                checkbox.label = "name $i"
                checkbox.default = false
                checkbox.id = "id_$i"
                ui.children.add(checkbox)
            }
            return ui
        }
        if (info.hasManifest) {
            return when (info.manifest.type) {
                "picture" -> {
                    // Manifests of type picture must not carry their own properties UI, or this
                    // check throws.
                    check(info.manifest.propertiesUi == null)
                    buildWaterPropertiesUi(info)
                }

                else -> info.manifest.propertiesUi
            }
        }
        return null
    }

    /**
     * Each ToggleState is a CheckBoxItem whose priority is the child's position, so
     * onLandscapePropertyChanged can index back into the same children list. For children
     * [checkbox, label, checkbox] the items get priorities 0 and 2.
     */
    fun getPropertyItems(): List<ToggleState> {
        val result = ArrayList<ToggleState>()
        val ui = buildPropertiesUi() ?: return kotlin.collections.emptyList()
        var i = 0
        for (child in ui.children) {
            // The index counts every child, not only the check boxes
            val index = i++
            if (child !is LandscapeCheckBox) continue

            val item = CheckBoxItem()
            item.isChecked = child.repo.value
            item.priority = index
            item.label = Strings.get(child.label)
            result.add(item)
        }
        return result
    }

    fun isGeoLocation(): Boolean {
        return args.getBooleanOr("isGeoLocation", false)
    }

    private fun getLocationId(): String {
        return checkNotNull(args.getString("locationId"))
    }

    private fun getLocationName(): String {
        return LocationInfoCollection.get(getLocationId()).getName() ?: ""
    }

    private fun getBindingType(): Int {
        return args.getInt("bindingType")
    }

    /**
     * Reached only from the delete started in startLandscapeAction; the progress view is hidden in
     * both outcomes, and only success ends the card, with code 12.
     */
    private fun handleLoadResult(ok: Boolean) {
        onProgressViewVisibilityChanged(false)
        if (ok) {
            val item = landscapeLiveData.value ?: return
            ItemRegistry.register(item)
            finish(12)
        } else {
            onShowToast(MessageInfo(Strings.get("Error"), false))
        }
    }

    /**
     * Called with the id the controller reports after a rename. A different id ends the card with
     * code 13; the same id reloads the info and republishes a fresh author view item.
     */
    private fun onLandscapeIdResolved(value: String) {
        edited = true
        val item = landscapeLiveData.value ?: return
        if (item.id != value) {
            finish(13)
        } else {
            val info = checkNotNull(LandscapeInfoCollection.get(value))
            val view = FileLandscapeRepository.createViewItem("author", info)
            landscapeLiveData.value = view
        }
    }

    /**
     * Returns early when a load is running, and reports success at once when the item's manifest
     * is ready. Otherwise it starts a LandscapeManifestLoadTask; on success the item gets its info
     * (only if it had none), the menu flags are rebuilt and the item is republished. The field is
     * cleared after onManifestLoaded runs, so a call back into this method from that callback
     * returns early.
     */
    fun loadLandscapeInfo() {
        if (manifestLoadTask != null) {
            logDebug("LandscapeOrganizer::LandscapeCardViewModel", "loadLandscapeInfo: manifest already loading ...")
            return
        }
        val item = landscapeLiveData.value ?: return
        if (item.isManifestReady) {
            onManifestLoaded?.invoke(true)
            return
        }
        writeLog("LandscapeOrganizer::LandscapeCardViewModel", "loadLandscapeInfo")
        val task = LandscapeManifestLoadTask(item.id)
        task.onFinishSignal.listen {
            if (task.isSuccess) {
                writeLog("LandscapeOrganizer::LandscapeCardViewModel", "manifest loaded=${task.isSuccess}")
                val info = LandscapeInfoCollection.get(item.id)
                if (info != null) {
                    if (item.info == null) {
                        item.info = info
                    }
                    updateMenuFlags()
                    landscapeLiveData.value = item
                }
            }
            onManifestLoaded?.invoke(task.isSuccess)
            manifestLoadTask = null
        }
        manifestLoadTask = task
        task.start()
    }

    private fun showDeleteDialog() {
        val item = landscapeLiveData.value ?: return
        val alert = AlertInfo(true)
        alert.message = Strings.format("Delete landscape \"{0}\"?", item.title)
        deleteDialogLiveData.value = alert
    }

    /**
     * Only author landscapes may reach here, or the check throws. A view without automatic sky
     * masking goes straight to the controller; otherwise a two-button dialog is shown whose codes
     * are handled in onMenuSelected.
     */
    private fun onSkyEraseRequested() {
        val item = landscapeLiveData.value ?: return
        check(item.type == "author")
        val info = item.info ?: return
        val skyCutted = info.defaultView.manifest.wasSkyAutoMasked
        if (!skyCutted) {
            actionHandler.onViewItemClicked(item)
            return
        }
        val dialog = AlertInfo(true)
        dialog.buttons = arrayOf(
            CodedTitle(
                268435456,
                Strings.get("Cut the sky yourself")
            ),
            CodedTitle(
                16777216,
                ActionModeState.labels.labelFor(16777216)
            )
        )
        skyEraseDialogLiveData.value = dialog
    }

    /**
     * Copies the view's arguments and then the extras into one bag. For a geolocation card where
     * the user picked a binding, the picked index is added as bindingPropItem.
     */
    private fun finish(resultCode: Int, extras: PropertyBag? = null, uri: String? = null) {
        writeLog("LandscapeOrganizer::LandscapeCardViewModel", "done: code=$resultCode, uri=${uri}")
        val bundle = PropertyBag()
        bundle.putAll(args)
        extras?.let { bundle.putAll(it) }
        if (this.isGeoLocation()) {
            if (propertyBinding.selectionMade) {
                bundle.putInt("bindingPropItem", propertyBinding.getSelectedIndex())
            }
        }
        onFinish(ActivityResultData(resultCode, bundle, uri))
    }

    /**
     * A custom title falls back to the generic string when the title is null; without a custom
     * title, type random gets its own label.
     */
    fun getTitle(): String {
        val item = checkNotNull(landscapeLiveData.value)
        return if (item.hasCustomTitle) {
            item.title ?: Strings.get("Landscape")
        } else {
            if (item.type == "random") {
                Strings.get("Random landscape")
            } else {
                Strings.get("Landscape")
            }
        }
    }

    fun isNativeOrRemote(): Boolean {
        val item = checkNotNull(landscapeLiveData.value)
        val id = item.id
        return LandscapeInfo.isRemote(id) || LandscapeInfo.isNative(id)
    }

    /**
     * Finishes with code 10 and the landscape id as uri, adding edited and landscape_unlocked only
     * when they are true.
     */
    private fun finishWithLicenseState(landscapeUnlocked: Boolean = false) {
        val extras = PropertyBag()
        if (edited) {
            extras.putBoolean("edited", true)
        }
        if (landscapeUnlocked) {
            extras.putBoolean("landscape_unlocked", true)
        }
        val item = checkNotNull(landscapeLiveData.value)
        finish(10, extras, item.id)
    }

    fun onValdeRoResult(v: ValdeRoResult) {
        actionHandler.onEraserResult(v)
    }

    fun onLicenseChanged() {
        updateLicenseButtons()
    }

    /**
     * Locked means a free license and a locked landscape. Open receives the negation of the flag
     * given to Unlock, so exactly one of the two is true. The video section additionally needs the
     * landscape not to be licensed already.
     */
    private fun updateLicenseButtons() {
        val licenseManager = YoModel.licenseManager
        val landscape = landscapeLiveData.value ?: return
        val isLocked = licenseManager.isFree && landscape.isLocked
        val actionButton = ToggleState(!isLocked, Strings.get("Open"))
        onOpenButtonUpdated(actionButton)
        val moreActionButton = ToggleState(isLocked, Strings.get("Unlock landscape"))
        onUnlockButtonUpdated(moreActionButton)
        val showVideo = licenseManager.isFree && landscape.isLocked && !landscape.isLicensed
        onVideoSectionUpdated(showVideo)
    }

    /**
     * Rebuilds the menu from scratch each time. Key 2 appears only when this landscape is the one
     * resolved for the card's location and its manifest has a non-empty surprise menu. Key 16 is
     * added with false for author landscapes. Key 4096 is added for recent and author landscapes,
     * and author ones also get 268435456, 65536, 1 and, when the default view wants sky, 1048576.
     */
    private fun updateMenuFlags() {
        val item = landscapeLiveData.value ?: return
        val isAuthor = "author" == item.type
        val isRecent = "recent" == item.type
        val actionModeState = ActionModeState(true)
        val selectedLandscapeId =
            YoModel.landscapeManager.resolveLandscapeIdForLocationId(this.getLocationId())
        if (selectedLandscapeId == item.id) {
            val info = LandscapeInfoCollection.get(selectedLandscapeId)
            if (info != null) {
                val manifest =
                    if (info.hasManifest) info.manifest else null
                val surpriseMenu = manifest?.surpriseMenuUi
                if (surpriseMenu != null && surpriseMenu.children.isNotEmpty()) {
                    actionModeState.addAction(2, true)
                }
            }
        }
        actionModeState.addAction(16, !isAuthor)
        if (isRecent || isAuthor) {
            actionModeState.addAction(4096, true)
        }
        if (isAuthor) {
            val info = item.info
            if (
                info != null &&
                info.hasManifest &&
                info.defaultView.manifest.wantSky
            ) {
                actionModeState.addAction(1048576)
            }
            actionModeState.addAction(
                268435456,
                true
            )
            actionModeState.addAction(65536)
            actionModeState.addAction(1)
        }
        optionsLiveData.value = actionModeState
    }

    /**
     * Keys match those set in updateMenuFlags; a key not handled here (such as 2 or 16) does
     * nothing.
     */
    fun onMenuItemClick(key: Int) {
        val item = landscapeLiveData.value ?: return
        when (key) {
            1 -> {
                actionHandler.onPropertiesClicked(item)
            }

            4096 -> {
                showDeleteDialog()
            }

            65536 -> {
                actionHandler.onCropClicked(item)
            }

            1048576 -> {
                actionHandler.onHorizonLevelClicked(item)
            }

            268435456 -> {
                onSkyEraseRequested()
            }
        }
    }

    /**
     * True means the back press was consumed: an edited card ends with 13, and a purchased
     * landscape with a binding selection ends with 10. Otherwise false lets the caller handle
     * back.
     */
    fun handleBack(): Boolean {
        if (edited) {
            finish(13)
            return true
        }
        val item = landscapeLiveData.value ?: return false
        if (item.isPurchased) {
            if (propertyBinding.selectionMade) {
                finish(10)
                return true
            }
        }
        return false
    }

    /**
     * Purchase, dismissal and retry all re-run onUnlockClick, which re-checks the license before
     * finishing or asking again.
     */
    fun onPurchaseConfirmed() {
        onUnlockClick()
    }

    fun onUnlockDismissed() {
        onUnlockClick()
    }

    fun onLicenseRefreshed() {
        updateLicenseButtons()
    }

    /**
     * A free user on a locked landscape triggers onUnlockRequest; in every other case the card
     * finishes with its license state.
     */
    fun onUnlockClick() {
        val licenseManager = YoModel.licenseManager
        val item = checkNotNull(landscapeLiveData.value)
        if (licenseManager.isFree && item.isLocked) {
            onUnlockRequest?.invoke()
            return
        }
        finishWithLicenseState()
    }

    fun onUnlockRetry() {
        onUnlockClick()
    }

    /**
     * Every other state grants a trial for this landscape and finishes; whether it counts as
     * unlocked follows result.isActive().
     */
    fun onRewardedVideoFinish(result: LoadStatus) {
        logInfo("onRewardedVideoFinish(), result=${result.state}")
        // States 6, 2 and 5 grant nothing
        when (result.state) {
            6 -> {
            }

            2 -> {
            }

            5 -> {
            }

            else -> {
                LandscapeTrial.grantTrial(requireLandscapeInfo(), result.isActive())
                finishWithLicenseState(result.isActive())
            }
        }
    }

    /**
     * The index must be a child position of a check box, such as a priority from getPropertyItems;
     * any other child makes the cast throw. The write goes through the box's repo, so for the
     * water box it changes the global option.
     */
    fun onLandscapePropertyChanged(i: Int, b: Boolean) {
        val ui = buildPropertiesUi() ?: return
        val child = ui.children[i]
        val item = child as LandscapeCheckBox
        item.repo.value = b
        writeLog("LandscapeOrganizer::LandscapeCardViewModel", "onLandscapePropertyChanged: ${item.id} -> $b")
    }

    /**
     * Throws when no item is published or the item has no info.
     */
    private fun requireLandscapeInfo(): LandscapeInfo {
        return landscapeLiveData.value?.info
            ?: throw IllegalStateException("Required value was null.")
    }

    fun onSurpriseSelected(id: String) {
        val extras = PropertyBag()
        extras.putString("surprise_id", id)
        finish(14, extras)
    }

    /**
     * The arguments are stored before anything else because updateMenuFlags reads the location id
     * from them. A missing item string makes the required read fail. Listener registration below
     * is skipped for native landscapes without a manifest.
     */
    fun onViewCreated(args: PropertyBag) {
        this.args = args
        val element = JsonHelper.parseElement(args.getRequiredString("item"))
        val item = LandscapeViewItem.fromJson(element).also {
            it.info = LandscapeInfoCollection.get(it.id)
        }
        landscapeLiveData.value = item
        val value = landscapeLiveData.value ?: return
        writeLog("LandscapeOrganizer::LandscapeCardViewModel", "onViewCreated: $value")
        updateMenuFlags()
        if (value.info?.hasManifest != true) {
            // Native landscapes without a manifest get no controller listeners
            if (LandscapeInfo.isNative(value.id)) return
            loadLandscapeInfo()
        }
        actionHandler.activityRequests.listen {
            onEditLandscape(checkNotNull(it))
        }
        actionHandler.landscapeRenamed.listen {
            onLandscapeIdResolved(checkNotNull(it))
        }
    }

    /**
     * Handles the codes of the sky-erase dialog built in onSkyEraseRequested.
     */
    fun onMenuSelected(menuId: Int) {
        val item = landscapeLiveData.value ?: return
        when (menuId) {
            16777216 -> {
                actionHandler.onOutlineClicked(item)
            }

            268435456 -> {
                actionHandler.onViewItemClicked(item)
            }
        }
    }

    /**
     * Needs onViewCreated to have stored the arguments; the binding is refreshed only after its
     * filter, name and index are set.
     */
    fun initPropertyBinding() {
        propertyBinding.locationFilterEnabled = this.isGeoLocation()
        propertyBinding.locationName = getLocationName()
        propertyBinding.setSelectedIndex(getBindingType())
        propertyBinding.refresh()
    }

    /**
     * Deletes the landscape through the repository matching its type; the result arrives in
     * handleLoadResult. Types other than author and recent throw.
     */
    fun startLandscapeAction() {
        onProgressViewVisibilityChanged(true)
        val item = this.landscapeLiveData.value ?: return
        when (item.type) {
            "author" -> {
                AuthorLandscapeRepository.deleteLandscape(item) {
                    handleLoadResult(it)
                }
            }

            "recent" -> {
                RecentLandscapeRepository.deleteLandscape(item) {
                    handleLoadResult(it)
                }
            }

            else -> {
                throw IllegalStateException("Not implemented")
            }
        }
    }

    /**
     * The finish signal is disposed before the task is cancelled, and the field is cleared so a
     * later loadLandscapeInfo can start a new load.
     */
    private fun cancelManifestLoad() {
        val task = manifestLoadTask ?: return
        task.onFinishSignal.dispose()
        task.cancel()
        manifestLoadTask = null
    }

    fun dispose() {
        propertyBinding.reset()
        cancelManifestLoad()
    }

    /**
     * Releases the dialog holders, controller events and pending load, and drops the nullable
     * callbacks so the view is no longer referenced.
     */
    override fun onCleared() {
        deleteDialogLiveData.dispose()
        skyEraseDialogLiveData.dispose()
        actionHandler.clearEvents()
        cancelManifestLoad()
        propertyBinding.reset()
        onUnlockRequest = null
        onManifestLoaded = null
    }

    /**
     * Returns null when the water option is off or no manifest view has water; otherwise a UI with
     * a single check box whose id is water.
     */
    private fun buildWaterPropertiesUi(info: LandscapeInfo): LandscapePropertiesUi? {
        val manifest = info.manifest
        if (!GeneralOptions.toShowWaterInPhotoLandscapes) return null
        var isWaterAvailable = false
        for (view in manifest.views) {
            val water = view.water
            if (water != null) {
                isWaterAvailable = true
                break
            }
        }
        if (!isWaterAvailable) return null
        val ui = LandscapePropertiesUi()
        val checkbox = LandscapeCheckBox()
        checkbox.id = "water"
        checkbox.label = Strings.get("Water")
        checkbox.repo = WaterOptionsBooleanRepo()
        ui.children.add(checkbox)
        return ui
    }

    /**
     * Reads and writes GeneralOptions directly, so the check box state lives outside this view
     * model and survives it.
     */
    private class WaterOptionsBooleanRepo : BooleanRepo {
        override var value: Boolean
            get() = GeneralOptions.toShowWaterInPhotoLandscapes
            set(v) {
                GeneralOptions.toShowWaterInPhotoLandscapes = v
            }
    }
}
