/*
 * Turns landscape-editing UI actions into requests sent out on event signals, and handles the
 * results that come back. Launches of the gallery, camera, sky eraser and eraser editors go out on
 * activityRequests as ResultSnapshot objects told apart by their code, while storage permission
 * prompts go out on permissionRequests. Photo results from onPhotoCaptured and onPhotoSelected are
 * forwarded to openValdeRo, and eraser results to onEraserResult, which refreshes landscape info
 * and announces the outcome on landscapeRenamed or landscapeEdited. setParams must run first; the
 * id recorded by openEraser is what onEraserResult compares against, and saveState/restoreState
 * carry it and showDiscovery across instance recreation.
 */
package app.landscape4

import app.activity2.PermissionCallback
import app.activity2.PermissionKind
import app.activity2.PermissionManager
import app.core2.Analytics
import app.core2.Config
import app.core2.logDebug
import app.core2.reportAssert
import app.i18n.localize
import app.landscape.source.LandscapeReferenceUpdater
import app.organizer.LandscapeEditResult
import app.organizer.LandscapeViewItem
import app.params.LandscapeOrganizerParams
import app.refresh.LandscapeRefresher
import app.state2.StorageSettings
import app.state3.MessageInfo
import app.state3.PermissionRequest
import app.state3.ResultSnapshot
import app.util2.PropertyBag
import app.widget.style.EditorType
import app.widget.style.Layer
import rs.lib.mp.event.EventSignal
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class EditLandscapeController {
  @JvmField
  var storagePermissionGranted = EventSignal<Any?>()
  @JvmField
  var landscapeRenamed = EventSignal<String>()
  @JvmField
  var activityRequests = EventSignal<ResultSnapshot>()
  private val messages = EventSignal<MessageInfo>()
  private val permissionRequests = EventSignal<PermissionRequest>()
  /**
   * lateinit: setParams must run before onPhotoCaptured, onPhotoSelected or openValdeRo, which
   * read it and would throw otherwise.
   */
  private lateinit var organizerParams: LandscapeOrganizerParams
  /**
   * Id last passed to openEraser; onEraserResult compares the returned id against it to detect a
   * rename.
   */
  private var landscapeId: String? = null
  /**
   * Copied from the params in setParams and cleared once a photo is captured or selected; the
   * analytics checks read organizerParams.showDiscovery instead, so this reset does not affect
   * them.
   */
  private var showDiscovery = false
  /**
   * When set, eraser results are routed to applyEraserResult, and only a result for this same id
   * is applied.
   */
  private var organizerLandscapeId: String? = null

  private val landscapeEdited = EventSignal<LandscapeEditResult>()

  /**
   * Read from StorageSettings on every access rather than stored.
   */
  val permissionController: PermissionManager
    get() = StorageSettings.secondaryPolicy

  private fun showPermissionDialog() {
    logDebug(TAG, "showPermissionDialog")
    val request = createStoragePermissionTask()
    permissionRequests.dispatch(request)
  }

  private fun openGallery() {
    val request = ResultSnapshot()
    request.code = REQUEST_CODE_PICK_IMAGE
    activityRequests.dispatch(request)
  }

  private fun openEditedLandscape() {
    // Does nothing when setParams gave no landscape id.
    val landscapeId = organizerLandscapeId ?: return
    openEraser(landscapeId, EditorType.SKY_EDITOR)
  }

  private fun openEraser(landscapeId: String, editorType: EditorType) {
    logDebug(TAG, "openEraserActivity: " + editorType.screenName() + ", landscape=" + landscapeId)
    // Recorded before dispatch so the result handler knows which id was opened.
    this.landscapeId = landscapeId
    val request = ResultSnapshot()
    request.code = REQUEST_CODE_OPEN_ERASER
    // The uri slot carries the landscape id here, not a file location; EXTRA_SCREEN tells the
    // editor which screen to show.
    request.uri = landscapeId
    val bag = PropertyBag()
    bag.putString("EXTRA_SCREEN", editorType.screenName())
    request.bundle = bag
    activityRequests.dispatch(request)
  }

  fun setParams(params: LandscapeOrganizerParams) {
    this.organizerParams = params
    this.showDiscovery = params.showDiscovery
    this.organizerLandscapeId = params.landscapeId
  }

  fun createStoragePermissionTask(): PermissionRequest {
    val result = PermissionRequest(arrayOf(PermissionKind.STORAGE))
    result.options = object : PermissionCallback {
      override fun onResults(grantResults: IntArray) {
        // An empty result array ends the callback; otherwise the grant is rechecked through the
        // permission manager rather than read from the array.
        if (grantResults.isEmpty()) return
        val controller = permissionController
        if (!controller.hasPermission(PermissionKind.STORAGE)) return
        openGallery()
        storagePermissionGranted.dispatch()
      }
    }
    // requestCode gets REQUEST_CODE_LANDSCAPE_PREV_IMAGE, while requestId holds the localized
    // explanation text.
    result.pending = true
    result.requestId = localize("A permission required to open files")
    result.requestCode = REQUEST_CODE_LANDSCAPE_PREV_IMAGE
    return result
  }

  /**
   * Calls clear2 on all six signals, including the private ones exposed only through the getters.
   */
  fun clearEvents() {
    landscapeRenamed.clear2()
    activityRequests.clear2()
    landscapeEdited.clear2()
    messages.clear2()
    permissionRequests.clear2()
    storagePermissionGranted.clear2()
  }

  fun browseForPhoto() {
    logDebug(TAG, "onBrowseForPhoto")
    val isMediaLibEnabled = StorageSettings.isEnabled()
    // With the media library enabled, the gallery opens without any permission check.
    if (isMediaLibEnabled || permissionController.hasPermission(PermissionKind.STORAGE)) {
      openGallery()
    } else {
      showPermissionDialog()
    }
  }

  fun onPhotoCaptured(photoFileUri: String) {
    val isDiscovery = organizerParams.showDiscovery
    if (isDiscovery) {
      Analytics.logEvent("lo_discovery_camera_result", null)
    }
    // The camera path passes true for both flags, so the sky eraser request has
    // param_remove_source, discovery and extra_is_camera_photo all set to true.
    openValdeRo(photoFileUri, markDiscoveryEnded = true, cameraPhotoFlag = true)
    showDiscovery = false
  }

  fun onViewItemClicked(viewItem: LandscapeViewItem) {
    val landscapeId = viewItem.landscapeId
    val organizerLandscapeId = organizerLandscapeId
    // A click on the organizer's own landscape goes through openEditedLandscape; any other item
    // opens the sky editor for its own id.
    if (organizerLandscapeId != null && landscapeId == organizerLandscapeId) {
      openEditedLandscape()
      return
    }
    openEraser(landscapeId, EditorType.SKY_EDITOR)
  }

  fun onEraserResult(eraserResult: Layer) {
    // Results without a landscape id are dropped with no event.
    val editedLandscapeId = eraserResult.landscapeId ?: return
    val organizerLandscapeId = organizerLandscapeId
    // In organizer mode a result for any other id is dropped, and no rename event is sent in
    // either case.
    if (organizerLandscapeId != null) {
      if (organizerLandscapeId == editedLandscapeId) applyEraserResult(eraserResult)
      return
    }
    if (!eraserResult.applied) return
    // Example: "a" was opened and an applied result returns "b": references move from a to b, the
    // info stored under "a" is refreshed, then "a" is removed and landscapeRenamed carries "b".
    val currentLandscapeId = landscapeId
    if (currentLandscapeId != null) {
      // The info is looked up by the id that was opened for editing
      val resultLandscapeId = currentLandscapeId
      if (editedLandscapeId != currentLandscapeId) {
        logDebug(TAG, "onEditLandscapeResult: renamed to " + editedLandscapeId)
        // The old id's file is gone: the locations that showed it show it under its new id.
        LandscapeReferenceUpdater.updateLandscapeReferences(mapOf(currentLandscapeId to editedLandscapeId))
      }
      val info = LandscapeInfoCollection.get(resultLandscapeId)
      if (info != null) {
        LandscapeRefresher.refresh(info)
      }
      // No file has the old id now; a later landscape that takes its name must not get this info.
      if (editedLandscapeId != currentLandscapeId && info != null) LandscapeInfoCollection.remove(currentLandscapeId)
    }
    // Dispatched for every applied result that reaches here, even when no opened id was recorded.
    landscapeRenamed.dispatch(editedLandscapeId)
  }

  fun openCamera() {
    logDebug(TAG, "onOpenCamera")
    val request = ResultSnapshot()
    request.code = REQUEST_CODE_TAKE_PHOTO
    activityRequests.dispatch(request)
  }

  fun onPhotoSelected(uri: String) {
    val isDiscovery = organizerParams.showDiscovery
    if (isDiscovery) {
      Analytics.logEvent("lo_discovery_photo_selected", null)
    }
    openValdeRo(uri, false, false)
    showDiscovery = false
  }

  fun restoreState(savedInstanceState: PropertyBag) {
    logDebug(TAG, "onRestoreInstanceState")
    landscapeId = savedInstanceState.getString("extra_edited_landscape_id")
    showDiscovery = savedInstanceState.getBooleanOr("extra_gallery_and_camera_buttons_discovery", false)
  }

  fun saveState(outState: PropertyBag) {
    logDebug(TAG, "onSaveInstanceState")
    val id = landscapeId
    // landscapeId is written only when set, while showDiscovery is always written; restoreState
    // reads it back with false as the default.
    if (id != null) {
      outState.putString("extra_edited_landscape_id", id)
    }
    outState.putBoolean("extra_gallery_and_camera_buttons_discovery", showDiscovery)
  }

  fun applyEraserResult(eraserResult: Layer) {
    // Unapplied results return before any flag or analytics property is set.
    if (!eraserResult.applied) return
    GeneralOptions.wasFenneRenMade = true
    Analytics.putProperty("photo_landscape_made", "true")
    // Throws if the id is null; onEraserResult calls this only after checking that the id is
    // present.
    val editedLandscapeId = checkNotNull(eraserResult.landscapeId)
    val info = LandscapeInfoCollection.get(editedLandscapeId)
    val organizerLandscapeId = organizerLandscapeId
    // An unknown edited landscape falls back to the organizer's landscape when they differ
    val useOrganizerLandscape = info == null && organizerLandscapeId != null && organizerLandscapeId != editedLandscapeId
    // An edited id with no info and no fallback throws when crash reporting is enabled; otherwise
    // it reports an assert and returns without dispatching landscapeEdited.
    if (!useOrganizerLandscape && info == null) {
      val errorMessage = "editedLandscapeId=" + editedLandscapeId
      if (Config.crashReportingEnabled) throw RuntimeException("landscapeInfo null: $errorMessage")
      reportAssert("landscapeInfo null", errorMessage)
      return
    }
    // Example: edited "x" has no info and the organizer id is "o": the info for "o" is refreshed,
    // yet the dispatched result still names "x".
    val landscapeId = if (useOrganizerLandscape) checkNotNull(this.organizerLandscapeId) else editedLandscapeId
    val info2 = LandscapeInfoCollection.get(landscapeId)
    if (info2 != null) {
      LandscapeRefresher.refresh(info2)
    }
    val result = LandscapeEditResult()
    result.landscapeId = editedLandscapeId
    result.data = null
    landscapeEdited.dispatch(result)
  }

  /**
   * markDiscoveryEnded sets both param_remove_source and discovery to the same value;
   * cameraPhotoFlag goes to extra_is_camera_photo.
   */
  fun openValdeRo(uri: String, markDiscoveryEnded: Boolean, cameraPhotoFlag: Boolean) {
    logDebug(TAG, "open sky eraser uri=" + uri)
    val isDiscovery = organizerParams.showDiscovery
    if (isDiscovery) {
      Analytics.logEvent("lo_discovery_open_photo_in_se", null)
    }
    val extras = PropertyBag()
    extras.putBoolean("param_remove_source", markDiscoveryEnded)
    extras.putBoolean("discovery", markDiscoveryEnded)
    extras.putBoolean("extra_is_camera_photo", cameraPhotoFlag)
    val request = ResultSnapshot()
    request.code = REQUEST_CODE_OPEN_SE
    request.bundle = extras
    request.uri = uri
    activityRequests.dispatch(request)
  }

  fun getLandscapeEdited(): EventSignal<LandscapeEditResult> = landscapeEdited

  fun getPermissionRequests(): EventSignal<PermissionRequest> = permissionRequests

  fun getMessages(): EventSignal<MessageInfo> = messages

  /**
   * False after any captured or selected photo until restoreState or setParams sets it again.
   */
  fun isShowDiscovery(): Boolean = showDiscovery

  fun onOutlineClicked(landscapeItem: LandscapeViewItem) {
    openEraser(landscapeItem.landscapeId, EditorType.OUTLINE)
  }

  fun onCropClicked(landscapeViewItem: LandscapeViewItem) {
    openEraser(landscapeViewItem.landscapeId, EditorType.CROP)
  }

  fun reopenEditedLandscape() {
    openEditedLandscape()
  }

  fun onHorizonLevelClicked(landscapeItem: LandscapeViewItem) {
    openEraser(landscapeItem.landscapeId, EditorType.HORIZON_LEVEL)
  }

  fun onPropertiesClicked(landscapeViewItem: LandscapeViewItem) {
    openEraser(landscapeViewItem.landscapeId, EditorType.PROPERTIES)
  }

  /**
   * REQUEST_CODE_LANDSCAPE_PREV_IMAGE goes into a PermissionRequest; the other codes go into
   * ResultSnapshot.code on activityRequests.
   */
  companion object {
    private const val TAG = "EditLandscapeController"
    private const val REQUEST_CODE_LANDSCAPE_PREV_IMAGE = 1
    private const val REQUEST_CODE_TAKE_PHOTO = 1
    private const val REQUEST_CODE_PICK_IMAGE = 2
    private const val REQUEST_CODE_OPEN_SE = 3
    private const val REQUEST_CODE_OPEN_ERASER = 4
  }
}
