/*
 * Imports landscapes in two ways, a single landscape from a picked uri and a bulk restore from a
 * uri, and reports progress, results and toasts through callback properties that the host must
 * assign before calling in. Only the bulk restore is tracked by importing and importTask, which
 * turn a second concurrent restore into a no-op and let cancelImport detach and cancel it. A
 * single pick made while storage settings are enabled but access is not granted is parked in
 * pendingUri, which saveState/restoreState persist and which onActivityResult with request code 1
 * later resumes.
 */
package app.landscape4

import app.core2.logDebug
import app.i18n.localize
import app.importer.LandscapeLoader
import app.importer.LoadResult
import app.state2.StorageSettings
import app.state3.MessageInfo
import app.state3.ResultBuilder
import app.state3.ToggleState
import app.util2.MiscHelper
import app.util2.PropertyBag
import rs.lib.mp.event.toListener
import rs.lib.mp.task.Task

class ImportLandscapeController {
  private var importing: Boolean = false
  private var pendingUri: String? = null
  private var importTask: Task<LoadResult>? = null
  /**
   * These must be assigned before use; reading an unassigned one throws
   * UninitializedPropertyAccessException.
   */
  lateinit var onShowStoragePermissionWizard: (() -> Unit)
  lateinit var onLandscapeCategoryUpdated: ((String) -> Unit)
  lateinit var onLandscapeImported: ((String, String) -> Unit)
  lateinit var onProgressViewStateChanged: ((ToggleState) -> Unit)
  lateinit var onShowToast: ((MessageInfo) -> Unit)

  private fun importLandscape(uriString: String) {
    MiscHelper.flushCache()
    val task = LandscapeLoader.loadLandscape(uriString)
    task.onFinishSignal.addListener(toListener {
      // Listeners are cleared on the first finish. The progress view is turned off before the
      // result check, and a null result ends without calling onLandscapeImported, which otherwise
      // gets the "recent" category and the result.
      task.onFinishSignal.clear2()
      onProgressViewStateChanged(ToggleState.OFF)
      val result = task.result() ?: return@toListener
      onLandscapeImported("recent", result)
    })
    task.start()
  }

  private fun setImporting(value: Boolean) {
    MiscHelper.flushCache()
    importing = value
  }

  fun importFromUri(uriString: String) {
    logDebug("ImportLandscapeController", "importLandscapesFromUri: $:")
    MiscHelper.flushCache()
    // If a restore is already running, this call returns without queuing the uri.
    if (isImporting()) {
      logDebug("ImportLandscapeController", "importLandscapesFromUri: already running")
      return
    }
    check(importTask == null)
    check(!isImporting())
    setImporting(true)
    onProgressViewStateChanged(ToggleState(true, localize("Please wait..."), true))
    val loadTask = LandscapeLoader.importLandscapes(uriString)
    loadTask.onFinishSignal.addOnceListener(toListener {
      setImporting(false)
      val result: LoadResult = loadTask.result()
      importTask = null
      onProgressViewStateChanged(ToggleState(false))
      // One result can update both categories; the toast says "No landscapes found" only when
      // neither kind was found.
      if (result.hasAuthorLandscapes()) {
        onLandscapeCategoryUpdated("author")
      }
      if (result.hasRecentLandscapes()) {
        onLandscapeCategoryUpdated("recent")
      }
      if (!result.hasAuthorLandscapes() && !result.hasRecentLandscapes()) {
        onShowToast(MessageInfo(localize("No landscapes found"), true))
      } else {
        onShowToast(MessageInfo(localize("Your landscapes restored"), true))
      }
    })
    loadTask.start()
    importTask = loadTask
  }

  fun isImporting(): Boolean {
    MiscHelper.flushCache()
    return importing
  }

  fun onActivityResult(result: ResultBuilder) {
    MiscHelper.flushCache()
    if (result.resultCode != 10) return
    // The uri must be non-null for both request codes, although code 1 resumes with the saved
    // pendingUri instead of it; any other request code throws.
    val uri = checkNotNull(result.uri)
    when (result.requestCode) {
      1 -> importLandscape(checkNotNull(pendingUri))
      2 -> importFromUri(uri)
      else -> error("Unexpected request code ${result.requestCode}")
    }
  }

  fun onLandscapeUriPicked(uriString: String) {
    MiscHelper.flushCache()
    logDebug("ImportLandscapeController", "import landscape $uriString")
    val access = StorageSettings.storageProvider.getStorageAccess()
    if (StorageSettings.isEnabled() && !access.isGranted()) {
      this.pendingUri = uriString
      access.requestAccess()
      onShowStoragePermissionWizard()
      return
    }
    onProgressViewStateChanged(ToggleState.ON)
    importLandscape(uriString)
  }

  /**
   * Listeners are cleared before cancel so the finish handler cannot toast or update categories;
   * the importing flag is reset even when no task was running.
   */
  fun cancelImport() {
    logDebug("ImportLandscapeController", "onImportCancel")
    onProgressViewStateChanged(ToggleState(false))
    val task = importTask
    if (task != null) {
      task.onFinishSignal.clear2()
      task.cancel()
      importTask = null
    }
    setImporting(false)
  }

  fun restoreState(state: PropertyBag) {
    logDebug("ImportLandscapeController", "onRestoreInstanceState")
    pendingUri = state.getString("imported_landscape_uri")
  }

  fun saveState(outState: PropertyBag) {
    logDebug("ImportLandscapeController", "onSaveInstanceState")
    val uri = pendingUri
    if (uri != null) {
      outState.putString("imported_landscape_uri", uri)
    }
  }

  companion object {

  }
}
