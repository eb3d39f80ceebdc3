package landscape

import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask

/**
 * Loads a landscape that a document holds (a content:// uri): its manifest is read from the
 * document and its info registered under the uri, which then is its landscape id.
 */
class ContentLandscapeLoader(val uri: String) : Task() {
    /** The loaded landscape's id; null until it has loaded, and after a failure. */
    var landscapeId: String? = null
        private set

    private var manifestTask: LandscapeManifestLoadTask? = null

    override fun doStart() {
        val task = LandscapeManifestLoadTask(uri)
        manifestTask = task
        task.onFinishCallback = Task2.OnFinishCallback {
            manifestTask = null
            if (isCancelled) return@OnFinishCallback
            if (task.isSuccess) {
                landscapeId = uri
                done()
            } else {
                errorFinish(task.error ?: RsError("error", "Landscape load error"))
            }
        }
        task.start()
    }

    override fun doCancel() {
        manifestTask?.cancel()
    }
}
