package app.landscape.task

import core.AppHolder
import log.Logger
import photo.PhotoData
import photo.FenneRenHelper
import app.photosave.DocumentStorageSaver
import app.photosave.FileStorageSaver
import app.photosave.PhotoSaver
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import app.core2.taskScheduler
import app.state2.StorageSettings

class SaveLandscapeTask(
    private val photoData: PhotoData,
    requestedPath: String?
) : CoroutineTask(taskScheduler) {
    private var resultPath: String? = null
    var forceNew: Boolean = false
    private var saveTask: PhotoSaver = FileStorageSaver(photoData, requestedPath)

    init {
        if (StorageSettings.isEnabled()) {
            // With document storage the photo is marked favorite, which later stops doFinish from
            // storing a local path on the landscape info.
            photoData.isFavorite = true
            saveTask = DocumentStorageSaver(photoData, requestedPath)
        }
        // This runs in init, before a caller can assign forceNew, so the saver receives the default
        // false here; doRun passes the current value on before saving.
        saveTask.shouldDelete = forceNew
    }

    private val storage = FenneRenHelper(AppHolder.get().context)

    override fun doRun() {
        Logger.debugFormat("SaveLandscapeTask", "doInBackground:")
        val t = System.currentTimeMillis()

        saveTask.shouldDelete = forceNew
        resultPath = saveTask.save()
        // errorFinish marks the task failed; the timing log below still runs.
        if (!saveTask.saved) {
            errorFinish(RsError("SaveError", "Error saving landscape"))
        }

        Logger.debugFormat("SaveLandscapeTask", "doInBackground: finished in %d ms", System.currentTimeMillis() - t)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)

        Logger.debugFormat("SaveLandscapeTask", "onPostExecute: result=%s", resultPath)
        if (!isSuccess()) return

        if (!photoData.isFavorite) {
            val landscapeInfo = photoData.landscapeInfo
            landscapeInfo?.localPath = resultPath
        }
    }

    override fun doStart() {
        // Fails fast when photoData has no landscape info, since the manifest is needed before the
        // save runs.
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        // A new landscape never named is named "landscape", as the editor names one without sky;
        // the saver makes the name free in the folder.
        if (landscapeInfo.manifest.name == null) landscapeInfo.manifest = landscapeInfo.manifest.copy().also { it.name = "landscape" }
        val manifest = landscapeInfo.manifest
        val view = manifest.defaultView
        if (!view.isHorizonLevelSet) {
            // A default view without a horizon level gets 500 before saving starts, so the saved
            // manifest always carries one. The info seals its manifest: the level goes on a copy.
            val copy = manifest.copy()
            copy.defaultView.horizonLevel = 500
            landscapeInfo.manifest = copy
        }
        super.doStart()
    }

    companion object {
    }
}
