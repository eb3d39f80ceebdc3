package app.state4

import app.tiles.TileRequest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs tile downloads a few at a time on background threads and tells the listener of each one
 * that ends. While disabled, enqueued requests wait until it is enabled.
 */
class RequestDispatcher {
    fun interface RequestListener {
        fun onRequest(request: TileRequest)
    }

    private val executor: ExecutorService = Executors.newFixedThreadPool(THREAD_COUNT) { r ->
        Thread(r, "RequestDispatcher").apply { isDaemon = true }
    }
    private val waiting = ArrayList<TileRequest>()

    @Volatile
    private var listener: RequestListener? = null
    private var enabled = false

    fun setListener(listener: RequestListener?) {
        this.listener = listener
    }

    @Synchronized
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        if (!enabled) return
        waiting.forEach { submit(it) }
        waiting.clear()
    }

    @Synchronized
    fun enqueue(request: TileRequest) {
        if (enabled) submit(request) else waiting.add(request)
    }

    private fun submit(request: TileRequest) {
        executor.execute {
            request.run()
            listener?.onRequest(request)
        }
    }

    companion object {
        private const val THREAD_COUNT = 4
    }
}
