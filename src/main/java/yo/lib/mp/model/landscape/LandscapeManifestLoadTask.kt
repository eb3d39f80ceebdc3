/*
 * Loads a landscape's manifest as a composite task and registers it in LandscapeInfoCollection.
 * Local and content ids go straight to a disk load task. Other ids first download landscape.ywlj
 * into a cache directory, and a disk load task for that directory is added only once the download
 * succeeds. A successful disk load hands its manifest to onManifestLoaded, which attaches it to a
 * LandscapeInfo and records the local path. A retry deletes the cache location for non-local ids
 * and starts loading again.
 */
package yo.lib.mp.model.landscape

import app.core2.logInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.file.FileLocation
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class LandscapeManifestLoadTask(val landscapeId: String) : CompositeTask() {

    init {
        setUserCanRetryAfterError(true)
    }

    /**
     * The listener ignores failed loads; a load that succeeds with a null result throws.
     */
    private fun addDiskLoadTask(url: String) {
        val task = LandscapeManifestDiskLoadTask(url)
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                logInfo("LandscapeManifestDiskLoadTask finished, isSuccess=${isSuccess()}")
                if (!task.isSuccess()) return
                onManifestLoaded(task.result ?: error("Required value was null."), task.url)
            }
        })

        add(task, false, "successive")
    }

    private fun composeLandscapeDirUrl(): String {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        return "file://" + FileLocation(LandscapeServer.resolveCachePath(shortId)).path
    }

    private fun load(manual: Boolean) {
        if (LandscapeInfo.isLocal(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }
        if (LandscapeInfo.isContentUrl(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }

        val shortId = LandscapeServer.parseShortId(landscapeId)
        val remotePath = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val cacheDirLocation = FileLocation(LandscapeServer.resolveCachePath(shortId))

        val downloadTask = CachedFileLoadTask(remotePath, cacheDirLocation)
        downloadTask.manual = manual
        // The disk load is added only after a successful download, so nothing is read from the
        // cache when the download fails.
        downloadTask.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (!downloadTask.isSuccess()) return
                afterDownload()
            }
        }
        add(downloadTask, false, "successive")
    }

    internal fun afterDownload() {
        addDiskLoadTask(composeLandscapeDirUrl())
    }

    private fun onManifestLoaded(manifest: LandscapeManifest, url: String) {
        var info = LandscapeInfoCollection.get(landscapeId)
        if (info == null) {
            info = LandscapeInfo(landscapeId)
            LandscapeInfoCollection.put(info)
        }
        info.manifest = manifest
        if (!info.defaultView.hasManifest) error("info.defaultView Manifest missing")

        // file:// prefix is removed
        when {
            url.startsWith("file://") -> info.localPath = url.replace("file://", "")
            url.startsWith("assets://") -> info.localPath = url.replace("assets://", "")
        }
    }

    override fun doInit() {
        super.doInit()
        load(false)
    }

    override fun doRetry(manual: Boolean) {
        if (!LandscapeInfo.isLocal(landscapeId)) {
            val url = composeLandscapeDirUrl().substring(7)
            val locationToDelete = FileLocation(url)
            if (locationToDelete.exists()) {
                locationToDelete.delete()
            }
        }
        load(manual)
    }
}
