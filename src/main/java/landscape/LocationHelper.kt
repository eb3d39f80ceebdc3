package landscape

import app.preload.MainWindowBase
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask

/**
 * Opens the landscape that the intent names in the window, once the window has preloaded; it is
 * loading from the request until that landscape has opened.
 */
class LocationHelper(private val host: MainWindowBase) {
    private var pendingId: String? = null
    private var task: OpenLandscapeTask? = null

    private val preloadListener = EventListener<Any> {
        pendingId?.let { load(it) }
    }

    fun startLoad(landscapeId: String) {
        pendingId = landscapeId
        if (host.preloadFinished && host.contentReady) {
            load(landscapeId)
            return
        }
        host.onPreloadDone.addOnce(preloadListener)
    }

    private fun load(landscapeId: String) {
        host.glThread.post {
            if (host.isDisposing || pendingId != landscapeId) return@post
            pendingId = null
            val task = host.loadLandscape(landscapeId, false)
            this.task = task
            task.onFinishSignal.addOnceFunction { if (this.task === task) this.task = null }
        }
    }

    fun isLoading(): Boolean = pendingId != null || task != null

    fun dispose() {
        pendingId = null
        host.onPreloadDone.remove(preloadListener)
        task = null
    }
}
