package rs.lib.mp.thread

import app.core2.Callback2
import app.core2.newEnglishCalendar
import app.core2.newGmtCalendar
import app.time.CalendarWrapper

/**
 * Runs work on one thread and checks that code runs there. Subclasses say which thread that is
 * and how work is handed to it from other threads.
 */
abstract class ThreadController {
    private var disposed = false
    private val englishCalendar: CalendarWrapper by lazy { newEnglishCalendar() }
    private val gmtCalendar: CalendarWrapper by lazy { newGmtCalendar() }

    /**
     * The thread this controller runs work on.
     */
    abstract fun expectedThread(): Thread?

    /**
     * Hands f to the controller's thread; safe to call from any thread.
     */
    abstract fun enqueue(f: () -> Unit)

    /**
     * Runs f on the controller's thread after the delay (ms).
     */
    abstract fun runWithDelay(f: () -> Unit, delay: Long)

    /**
     * Drops f from the delayed work.
     */
    abstract fun removeCallbacks(f: () -> Unit)

    fun isDisposed(): Boolean = disposed

    protected fun setDisposed(value: Boolean) {
        disposed = value
    }

    open fun dispose() {
        disposed = true
    }

    /**
     * True when this controller runs on the worker thread itself, so work handed over from the
     * worker shares its thread and needs no copy.
     */
    val isAsBook: Boolean
        get() = expectedThread() === ThreadManager.getWorkerThread().expectedThread()

    /**
     * Drops the work scheduled with a delay that has not run yet; a controller that keeps no
     * such list has nothing to drop.
     */
    open fun cancelPending() {
    }

    fun isCurrentThread(): Boolean = Thread.currentThread() === expectedThread()

    /**
     * Throws when called off the controller's thread (a disposed controller is not checked).
     */
    fun checkThread() {
        if (disposed || isCurrentThread()) return
        throw IllegalStateException("Bad thread, expected=" + expectedThread() + ", current=" + Thread.currentThread())
    }

    /**
     * True when called on the worker thread.
     */
    fun isInWorkerThread(): Boolean = Thread.currentThread() === ThreadManager.getWorkerThread().expectedThread()

    /**
     * A calendar in the device time zone with English names, kept for use on this thread.
     */
    fun defaultCalendar(): CalendarWrapper = englishCalendar

    /**
     * A GMT calendar, kept for use on this thread.
     */
    fun calendar(): CalendarWrapper = gmtCalendar

    fun getRunner(): ThreadController = this

    fun verifyThread() = checkThread()

    /**
     * Throws when called off the controller's thread: work handed over from another thread checks
     * that it now runs on this one (a disposed controller is not checked).
     */
    fun assertThreadChanged() = checkThread()
    fun assertThread() = checkThread()

    fun assertUiThread() = checkThread()

    /**
     * Runs f at once when on the controller's thread, else hands it over.
     */
    open fun runOnEventLoop(f: () -> Unit) {
        if (isCurrentThread()) f() else enqueue(f)
    }

    fun runInThread(f: () -> Unit) = runOnEventLoop(f)

    /**
     * Hands f over to run later on the controller's thread; dropped once disposed.
     */
    fun post(f: () -> Unit) {
        if (disposed) return
        enqueue(f)
    }

    fun post(callback: Callback2) = post { callback.run() }

    fun queue(f: () -> Unit) = post(f)
    fun execute(f: () -> Unit) = post(f)
    fun execute(callback: Callback2) = post(callback)
    fun launch(f: () -> Unit) = post(f)
    fun invokeLater(f: () -> Unit) = post(f)
    fun submit(callback: Callback2) = post(callback)
    fun enqueue(callback: Callback2) = post(callback)
    fun postRunnable(r: Runnable) = post { r.run() }

    /**
     * Hands f to the UI thread (the event loop) to run later.
     */
    fun postToUi(f: () -> Unit) = ThreadManager.getEventLoop().post(f)

    fun postIfRunning(f: () -> Unit) = post(f)

    /**
     * Waits until the work handed to this thread so far has run; does nothing on the thread
     * itself.
     */
    fun flush() {
        if (disposed || isCurrentThread()) return
        val done = java.util.concurrent.CountDownLatch(1)
        enqueue { done.countDown() }
        done.await()
    }

    /**
     * The controller through which queued work is flushed; the controller itself.
     */
    val scheduler: ThreadController
        get() = this

    fun clear() = flush()

    fun postLater(f: () -> Unit) = post(f)

    /**
     * Drops the delayed work not run yet; the flag that callers pass is not read.
     */
    fun cancelAll(@Suppress("UNUSED_PARAMETER") all: Boolean) = cancelPending()

    fun schedule(f: () -> Unit, delay: Long) = runWithDelay(f, delay)
    fun postDelayed(f: () -> Any?, delay: Long) = runWithDelay({ f() }, delay)
    fun schedule(callback: Callback2) = post(callback)
    fun cancel(f: () -> Unit) = removeCallbacks(f)

    override fun toString(): String = javaClass.simpleName + "[" + expectedThread()?.name + "]"
}
