package yo.lib.mp.gl.landscape.core

import app.download.DownloadTaskFactory
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Reads the manifest of a downloaded landscape from the landscape server; when the server's version
 * is newer than the one on the device, the landscape is marked to be downloaded anew
 * (isRedownloadPending), which its next open does.
 */
class ServerVersionCheckTask(val landscapeId: String) : CompositeTask() {
    init {
        name = "ServerVersionCheckTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        super.doInit()
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val textTask = DownloadTaskFactory.createTextTask(LandscapeServer.resolvePhotoFileUrl(shortId, LandscapeInfo.MANIFEST_FILE_NAME))
        textTask.onFinishCallback = Task2.OnFinishCallback {
            val text = textTask.text
            if (!textTask.isSuccess || text == null) return@OnFinishCallback
            val serverManifest = LandscapeManifestIo.loadJson(text.byteInputStream())
            val info = LandscapeInfoCollection[landscapeId] ?: return@OnFinishCallback
            if (info.hasManifest && serverManifest.version > info.manifest.version) {
                info.isRedownloadPending = true
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
        add(textTask)
    }
}
