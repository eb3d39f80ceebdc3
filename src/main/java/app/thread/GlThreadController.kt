package app.thread

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry

/**
 * The renderer's thread: work handed to it waits until the next frame runs it (runPending), and
 * asks the view for that frame. It is created on the GL thread, which it then checks against.
 */
class GlThreadController(private val view: GLSurfaceView?) : ThreadController() {
    private val thread: Thread = Thread.currentThread()
    private val pending = ArrayList<() -> Unit>()
    private val delayed = HashMap<() -> Unit, Runnable>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    init {
        ThreadRegistry.register(this, thread)
    }

    private var disposedValue = false
    private var paused = false

    /** True once disposed or while paused: the renderer then draws no frames. */
    val isStopped: Boolean
        get() = disposedValue || paused

    fun setPaused(value: Boolean) {
        paused = value
        if (!value) view?.requestRender()
    }

    override fun expectedThread(): Thread = thread

    override fun enqueue(f: () -> Unit) {
        synchronized(pending) { pending.add(f) }
        view?.requestRender()
    }

    override fun runWithDelay(f: () -> Unit, delay: Long) {
        val r = object : Runnable {
            override fun run() {
                synchronized(delayed) { delayed.remove(f, this) }
                enqueue(f)
            }
        }
        // f posted again replaces its waiting copy, so removeCallbacks reaches the one that waits.
        synchronized(delayed) { delayed.put(f, r) }?.let { handler.removeCallbacks(it) }
        handler.postDelayed(r, delay)
    }

    override fun removeCallbacks(f: () -> Unit) {
        val r = synchronized(delayed) { delayed.remove(f) }
        if (r != null) handler.removeCallbacks(r)
        synchronized(pending) { pending.remove(f) }
    }

    /** Runs the work handed over so far; work that it hands over in turn waits for the next frame. */
    fun runPending() {
        val work = synchronized(pending) {
            val copy = ArrayList(pending)
            pending.clear()
            copy
        }
        for (f in work) f()
    }

    override fun dispose() {
        super.dispose()
        disposedValue = true
        synchronized(delayed) {
            for (r in delayed.values) handler.removeCallbacks(r)
            delayed.clear()
        }
        synchronized(pending) { pending.clear() }
    }
}
